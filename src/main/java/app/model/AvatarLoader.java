package app.model;

import android.graphics.drawable.Drawable;

import app.animation.Logger;
import app.element.BlacklistUser;
import app.element.ElementFactory;
import app.element.ForumItem;
import model.Element;

/**
 * Users' pictures for list rows: the user's own picture (loaded in the background when it is
 * remote), the drawable the server names for the user, or the empty avatar.
 */
public class AvatarLoader {

    /**
     * The user's picture; useDefault gives the empty avatar while there is none (else null).
     */
    public static Drawable getAvatarDrawable(BlacklistUser user, boolean useDefault) {
        if (user == null) {
            return useDefault ? Element.getDefaultAvatar(null) : null;
        }
        return Element.resolveIcon(null, true, useDefault, null, user.getIconData(), user.getIconName(),
                new Logger.ElementId(user.getType(), user.getId())).drawable;
    }

    /**
     * The picture of the channel a forum row stands for (its element, type getItemId() and id
     * getGroupId()).
     */
    public static Drawable getIcon(ForumItem forum) {
        if (forum == null) {
            return Element.getDefaultAvatar(null);
        }
        return Element.getIcon(ElementFactory.create(forum.getGroupId(), forum.getItemId()));
    }
}
