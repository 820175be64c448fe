package com.renrivio.xg.ui.i18n;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up the texts shown by the client in the messages bundle beside this class. A missing key
 * comes back as !key!.
 */
public class Messages {
    private static final String BUNDLE_NAME = "com.renrivio.xg.ui.i18n.messages";

    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    private Messages() {
    }

    public static String getString(String key) {
        try {
            return RESOURCE_BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }
}
