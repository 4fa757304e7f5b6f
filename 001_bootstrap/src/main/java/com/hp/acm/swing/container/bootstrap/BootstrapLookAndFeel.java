/*
 * Extends the Metal look and feel so progress bars use a custom UI delegate class and labels and
 * progress bars get a small plain font, a blue-gray palette and a two-line border. Each override
 * lets Metal fill the defaults table first and then overwrites selected keys, so every key not
 * listed keeps Metal's value.
 */
package com.hp.acm.swing.container.bootstrap;

import java.awt.Color;
import java.awt.Font;

import javax.swing.UIDefaults;
import javax.swing.plaf.BorderUIResource;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * The look and feel used by the applet bootstrapper when showing the progress
 * bar.
 * 
 */
public class BootstrapLookAndFeel extends MetalLookAndFeel {

	protected void initClassDefaults(UIDefaults table) {
		// Super runs first so that the putDefaults call below replaces Metal's "ProgressBarUI"
		// entry instead of being overwritten by it.
		super.initClassDefaults(table);

		// Keys and values alternate in the array; the value is a class name string resolved when a
		// progress bar's UI is created.
		Object[] uiDefaults = { "ProgressBarUI",
				"com.hp.acm.swing.container.bootstrap.ACMProgressBarUI" };

		table.putDefaults(uiDefaults);
	}

	protected void initComponentDefaults(UIDefaults table) {
		super.initComponentDefaults(table);

		Font defaultFont = new FontUIResource("Arial Unicode MS", Font.PLAIN, 11);

		// darkColor is reused as the bar foreground and the outer line of the progress bar border.
		Color darkColor = new ColorUIResource(63, 101, 140);
		Color progressBarBackground=new ColorUIResource(227, 233, 238);
		Color borderColor=new ColorUIResource(117, 145, 172);
		Color defaultBackgroundColor=new ColorUIResource(Color.WHITE);
		Color defaultTextColor=new ColorUIResource(Color.BLACK);

		// "Common.defaultBackgroundColor" is a custom key that the bootstrap applet reads for its
		// content pane background.
		Object[] uiDefaults = { "Common.defaultBackgroundColor", defaultBackgroundColor,
				"Label.font", defaultFont, "Label.foreground",defaultTextColor,
				"ProgressBar.font", defaultFont,
				"ProgressBar.foreground", darkColor, "ProgressBar.background",
				progressBarBackground,
				"ProgressBar.foreground.gradient1",
				borderColor,
				"ProgressBar.foreground.gradient2",
				new ColorUIResource(132, 160, 189),
				"ProgressBar.foreground.gradient3",
				new ColorUIResource(69, 106, 144),
				"ProgressBar.foreground.dark.gradient1",
				new ColorUIResource(46, 86, 124),
				"ProgressBar.foreground.dark.gradient2",
				new ColorUIResource(93, 121, 148),
				"ProgressBar.foreground.dark.gradient3",
				new ColorUIResource(8, 57, 106),
				"ProgressBar.border",
				new BorderUIResource.CompoundBorderUIResource(
						new BorderUIResource.LineBorderUIResource(darkColor),
						new BorderUIResource.LineBorderUIResource(progressBarBackground)),
				"ProgressBar.cellLength", 4, "ProgressBar.cellSpacing", 1 };

		table.putDefaults(uiDefaults);
	}
}
