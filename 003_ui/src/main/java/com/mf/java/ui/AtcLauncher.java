/*
 * Entry point for the local client. It takes an optional base URL argument, adds a trailing slash
 * to the custom directory property, makes sure a logs folder exists and configures log4j from
 * conf/log4j2.xml. It then applies the preferred locale from config and hands control to
 * AtcApp.launchApp.
 */
package com.mf.java.ui;

import com.mf.java.ui.helpers.ConfigHelper;
import com.mf.java.ui.utils.ResourceUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.Locale;

import javax.swing.JOptionPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.apache.logging.log4j.core.config.Configurator;

public class AtcLauncher {

    private static String baseUrl = "";

    public static void main(String[] args) {
        if(args.length > 0) {
            baseUrl = args[0];
        }
        String customDir = System.getProperty("localClientCustomDir");
        // Example: "/opt/lc" becomes "/opt/lc/"; blank values are left as they are.
        if (customDir != null && !customDir.trim().equals("") && !customDir.endsWith("/")) {
            System.setProperty("localClientCustomDir", customDir + '/');
        }
        File logFolder = new File("logs");
        boolean fileExist = logFolder.exists();
        // mkdirs returns false when the folder already exists, so the warning appears only when
        // the folder was absent and could not be created.
        boolean canWrite = logFolder.mkdirs();
        if (!fileExist && !canWrite) {
            JOptionPane.showMessageDialog(null,
                    "You don't have write permission. The Local Client won't load the applets or create the logs." +
                            " Click OK to proceed or launch the Local Client with the custom directory.");
        }

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(new File("conf/log4j2.xml"));
            ConfigurationSource source = new ConfigurationSource(fis);
            // A missing or bad file is ignored, leaving log4j's default setup; the logger is
            // fetched afterwards so it uses whichever setup applies.
            Configurator.initialize(null, source);
        } catch (Exception e) {//ignore
        } finally {
            ResourceUtils.safeClose(fis);
        }
        final Logger log = LogManager.getLogger(AtcLauncher.class);
        log.info("Logging Started for Local Client");

        String preferredLocale = ConfigHelper.getProp("locale");
        // Only the language of the default locale is compared. "fr-CA" gives Locale("fr","CA") and
        // "de" gives Locale("de"); this is set before the UI starts so the UI uses it.
        if (preferredLocale != null && !preferredLocale.equalsIgnoreCase(Locale.getDefault().getLanguage())) {
            log.info("User preferred language is " + preferredLocale);
            String[] locales = preferredLocale.split("-");
            Locale.setDefault(locales.length > 1 ? new Locale(locales[0], locales[1]) : new Locale(locales[0]));
        }



        AtcApp.launchApp(baseUrl);
    }
}
