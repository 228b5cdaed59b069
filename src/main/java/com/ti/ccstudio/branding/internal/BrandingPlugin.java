/*
 * Acts as the plug-in's activator, storing a static shared instance in singletonInit and clearing
 * it in singletonDispose. The static helpers below reach the plug-in through getDefault, so they
 * need a live instance between those two calls. On start, when no theme preference has been
 * stored, it picks a dark or light theme from the system setting. The helpers log single or
 * grouped messages, cache images by name in the plug-in's image registry, and download a JSON
 * video playlist chosen by a system property or the product's major version.
 */
package com.ti.ccstudio.branding.internal;

import com.ti.ccstudio.ui.BaseCCSUIPlugin;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.e4.ui.css.swt.theme.ITheme;
import org.eclipse.e4.ui.css.swt.theme.IThemeEngine;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.json.JSONArray;
import org.json.JSONException;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

/**
 * This class is the bootstrap class for the branding plugin. This plugin is
 * responsible for providing the base for the Getting started view.
 */
public class BrandingPlugin extends BaseCCSUIPlugin {
	/**
	 * The plug-in ID
	 */
	public static final String PLUGIN_ID = "com.ti.ccstudio.branding"; //$NON-NLS-1$
	/**
	 * The $nl$ prefix lets FileLocator.find look for locale-specific copies first; image names are
	 * appended, so "obj/welcome16.gif" becomes "$nl$/icons/obj/welcome16.gif".
	 */
	public static final String ICONS_PATH = "$nl$/icons/";			   //$NON-NLS-1$
		
	// The shared instance
	private static BrandingPlugin plugin;
	
	/**
	 * Applies the first theme whose id starts with the given prefix, in the engine's list order;
	 * if none matches, the current theme is left unchanged.
	 */
	private void setTheme(String theme) {
		//set the default theme
		IThemeEngine engine = (IThemeEngine) Display.getDefault().getData("org.eclipse.e4.ui.css.swt.theme");
		List<ITheme> themes = engine.getThemes();
		for (int i =0; i < themes.size(); i++) {
			if (themes.get(i).getId().startsWith(theme)) {
				engine.setTheme(themes.get(i), false);
				break;
			}
		}
	}
	
	/**
	 * The shared instance is set before anything else so that the static helpers can reach it. A
	 * null themeid in the instance-scope preferences means no theme was ever chosen, and only then
	 * is the default taken from the operating system's dark-mode setting.
	 */
	protected void singletonInit() {
		plugin = this;
		
		IEclipsePreferences themePreference = InstanceScope.INSTANCE.getNode("org.eclipse.e4.ui.css.swt.theme"); //$NON-NLS-1$
		String theme = themePreference.get("themeid", null);                                                      //$NON-NLS-1$
		
		if (theme == null) {
			if (Display.isSystemDarkTheme()) {
				setTheme("com.ti.ccstudio.theme.dark"); //$NON-NLS-1$
			} else {
				setTheme("com.ti.ccstudio.theme.light"); //$NON-NLS-1$
			}
			
		}
	}
	
	/**
	 * After this, getDefault returns null.
	 */
	protected void singletonDispose() {
		plugin = null;
	}

	/**
	 * Returns the shared instance
	 * 
	 * @return the shared instance
	 */
	public static BrandingPlugin getDefault() {
		return plugin;
	}
	
	/**
	 * Groups the messages under one OK-severity parent and adds each child as a WARNING status; a
	 * MultiStatus takes the highest child severity, so the logged entry is a warning whenever at
	 * least one child exists. A null array logs only the parent message.
	 */
	public static void logWarnings(String parentMessage, String[] childMessages) {
		BrandingPlugin plugin = getDefault();
		MultiStatus multiStatus = new MultiStatus(plugin.getBundle().getSymbolicName(), IStatus.OK, parentMessage, null);
		
		if (childMessages != null) {
			for (String message : childMessages) {
				IStatus status = plugin.doCreateStatus(IStatus.WARNING, IStatus.OK, message, null);
				multiStatus.add(status);
			}
		}
		plugin.doLog(multiStatus);
	}
	
	public static void log(String message, Throwable error) {
		getDefault().doLog(message, error);
	}
	
	public static void log(Throwable error) {
		getDefault().doLog(error);
	}
	/**
	 * The first request for a name creates the image and stores it in the plug-in's registry,
	 * which then owns it; later calls return that same instance. An unresolvable name yields the
	 * missing-image placeholder, and that placeholder is cached under the name too.
	 */
	public static Image getImage(String imageName) {
	    ImageRegistry registry = getDefault().getImageRegistry();
	    Image image = registry.get(imageName);
	    if (image == null) {
            ImageDescriptor desc = createImageDescriptor(imageName);
	        image = desc.createImage();
	        registry.put(imageName, image);
        }
	    return image;
    }
	
	public static ImageDescriptor createImageDescriptor(String imageName) {
		// Resolves the name inside this plug-in's own bundle under the icons prefix.
		return createImageDescriptor(Platform.getBundle(BrandingPlugin.PLUGIN_ID), BrandingPlugin.ICONS_PATH+imageName);
	}
	
	/**
	 * Never returns null: when the path is not found or the lookup throws, it logs and returns the
	 * missing-image descriptor.
	 */
	public static ImageDescriptor createImageDescriptor(Bundle bundle, String imageName) {
		try {
			URL imageUrl = FileLocator.find(bundle, new Path(imageName), null);
			if (imageUrl != null) {
				return ImageDescriptor.createFromURL(imageUrl);
			}
		} catch (Exception e) {
			log("could not create Image Descriptor", e); //$NON-NLS-1$
		}
		// Reached both when find returns null and after an exception, so a thrown lookup produces
		// two log entries.
		log("could not create Image Descriptor for: " + imageName + " in bundle: " + bundle.getSymbolicName(), null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return ImageDescriptor.getMissingImageDescriptor();
	}
	
	/**
	 * A "video.playlist" system property, when set, replaces the default location, which is built
	 * from the major version. The whole response is read as UTF-8 into a string and parsed, so a
	 * bad location, an I/O failure or text that is not a JSON array is passed on to the caller as
	 * the declared exception.
	 */
	public static JSONArray getYouTubePlayList() throws MalformedURLException, IOException, JSONException{
		String jsonLoc = null;
		
		String playlistProp = System.getProperty("video.playlist");
		if (playlistProp != null) {
			jsonLoc = playlistProp;
		} else {
			// We need different versions of the video playlist based on the CCS version.
			Version CCSVersion = BrandingPlugin.getCCSVersion();
			// Only the major number is used, so for example 12 is embedded in the file name and
			// every release with that major number shares one list.
			jsonLoc = "http://software-dl.ti.com/ccs/non-esd/videos/youtube_playlist_ccsv" + CCSVersion.getMajor() + ".json"; //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		URL url = new URL(jsonLoc);
		
		URLConnection connection = url.openConnection();
		// The 5000 ms limit applies to each wait for data while reading, not to opening the
		// connection.
		connection.setReadTimeout(5000);
		
		StringWriter sw = new StringWriter();
		
		/* Read from playlist and place in buffer. */
		try (Reader is = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
			// Reads one character at a time until end of stream (-1); the try-with-resources
			// closes the reader even if a read fails.
			for (int c = is.read(); c != -1; c = is.read()) {
				sw.write(c);
			}
		}
		
		// An empty body or a JSON object instead of an array makes this throw JSONException.
		return new JSONArray(sw.toString());
	}
}
