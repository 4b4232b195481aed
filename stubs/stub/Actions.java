/*
 * Binds each action name to the method of the server's one State object that answers it, so every
 * handler reads and changes the same in-memory data. Only new_channel_page and version go through
 * registerPublic; every other action goes through register.
 */
package stub;

/**
 * The actions the stand-in server answers for signed-in users, by name.
 */
class Actions {
    static void register(StubServer server) {
        State s = server.state;
        server.register("contacts", s::contacts);
        server.register("contact_add", s::contactAdd);
        server.register("contact_remove", s::contactRemove);
        server.register("contact_move", s::contactMove);
        server.register("group_rename", s::groupRename);
        server.register("group_move", s::groupMove);
        server.register("group_delete", s::groupDelete);
        server.register("catalog", s::catalog);
        server.register("catalog_search", s::catalogSearch);
        server.register("blacklist", s::blacklist);
        server.register("blacklist_add", s::blacklistAdd);
        server.register("blacklist_remove", s::blacklistRemove);
        server.register("blacklist_clear", s::blacklistClear);
        server.register("dialogs", s::dialogs);
        server.register("messages", s::chatMessages);
        server.register("send", s::send);
        server.register("read", s::read);
        server.register("user", s::userInfo);
        server.register("mark_sets", s::markSetsAction);
        server.register("attention_set", s::attentionSet);
        server.register("reminder_set", s::reminderSet);
        server.register("complain", s::complain);
        server.register("channels", s::channelsList);
        server.register("channel", s::channelDetails);
        server.register("feed", s::feed);
        server.register("feed_read", s::feedReadAction);
        server.register("forum_message", s::forumMessage);
        server.register("forum_post", s::forumPost);
        server.register("forum_message_history", s::forumMessageHistory);
        server.register("forums_available", s::forumsAvailable);
        server.register("forum_subscribe", s::forumSubscribe);
        server.register("create_community", s::createCommunity);
        server.register("invite_users", s::inviteUsers);
        server.register("rename_community", s::renameCommunity);
        server.register("add_material", s::addMaterial);
        server.registerPublic("new_channel_page", s::newChannelPage);
        server.register("marks", s::marksList);
        server.register("mark_save", s::markSave);
        server.register("favorite", s::favorite);
        server.register("notes", s::notesList);
        server.register("note_save", s::noteSave);
        server.register("settings_save", s::settingsSave);
        server.register("services", s::servicesList);
        server.register("services_available", s::servicesAvailable);
        server.register("service", s::serviceDetails);
        server.register("service_add", s::serviceAdd);
        server.register("service_remove", s::serviceRemove);
        server.register("services_order", s::servicesOrder);
        server.register("homepage", s::homepageFor);
        server.register("homepage_settings", s::homepageSettings);
        server.register("homepage_save", s::homepageSave);
        server.register("notifications", s::notificationList);
        server.register("notification_read", s::notificationRead);
        server.register("push_token", s::pushToken);
        server.register("search", s::search);
        server.registerPublic("version", s::version);
        server.register("report", s::report);
    }
}
