package settings;

import app.animation.PreferencesStore;

/**
 * The settings kept per mark subtype (MessageCodes.subtype), e.g. the attention marks of objects:
 * one PreferencesStore section "subtype_<subtype>", keyed by the object id.
 */
public class AttachmentSettings {

    public static Storage forSubtype(int subtype) {
        return new Storage("subtype_" + subtype);
    }

    /**
     * The values of one subtype.
     */
    public static class Storage {
        private final String section;

        Storage(String section) {
            this.section = section;
        }

        public String read(String key, String def) {
            return PreferencesStore.getString(section, key, def, true);
        }
    }
}
