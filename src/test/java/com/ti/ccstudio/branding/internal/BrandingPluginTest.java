/*
 * Tests BrandingPlugin's playlist, theme and logging. The playlist tests point the system property
 * video.playlist at a temporary JSON file and expect getYouTubePlayList to read from that URL.
 * clearPlaylist removes the property after each test so one test's file never leaks into the next.
 */
package com.ti.ccstudio.branding.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.core.runtime.Platform;
import org.eclipse.e4.ui.css.swt.theme.IThemeEngine;
import org.eclipse.swt.widgets.Display;
import org.json.JSONArray;
import org.json.JSONException;
import org.junit.After;
import org.junit.Test;

public class BrandingPluginTest {
	@After
	public void clearPlaylist() {
		System.clearProperty("video.playlist");
	}

	private static void playlist(String json) throws Exception {
		File file = File.createTempFile("playlist", ".json");
		// The file holds exactly the given text, even when it is malformed JSON.
		Files.writeString(file.toPath(), json);
		System.setProperty("video.playlist", file.toURI().toString());
	}

	@Test
	public void lightThemeIsAppliedAtStartUnderALightSystemTheme() {
		// The theme engine is fetched from the display's data on the UI thread, as SWT requires.
		String id = Display.getDefault().syncCall(() -> ((IThemeEngine) Display.getDefault().getData("org.eclipse.e4.ui.css.swt.theme")).getActiveTheme().getId());
		assertTrue(id, id.startsWith("com.ti.ccstudio.theme.light"));
	}

	@Test
	public void playlistIsReadFromThePropertysUrl() throws Exception {
		playlist("[{\"id\": \"a\"}, {\"id\": \"b\"}, {\"id\": \"c\"}]");
		JSONArray playlist = BrandingPlugin.getYouTubePlayList();
		assertEquals(3, playlist.length());
		assertEquals("b", playlist.getJSONObject(1).getString("id"));
	}

	@Test
	public void malformedPlaylistRaisesJSONException() throws Exception {
		playlist("[{\"id\": ");
		assertThrows(JSONException.class, BrandingPlugin::getYouTubePlayList);
	}

	@Test
	public void warningsReachThePlatformLogAsChildren() throws Exception {
		BrandingPlugin.logWarnings("parent of the warnings", new String[] { "first warning", "second warning" });
		String log = Files.readString(Platform.getLogFileLocation().toFile().toPath());
		// Severity 2 is IStatus.WARNING; the (?s) flag lets .* span lines, and the pattern
		// requires the parent entry to be followed by the two warnings as depth-1 subentries, in
		// order.
		assertTrue(log, log.matches("(?s).*!ENTRY com.ti.ccstudio.branding 2 [^\n]*\n!MESSAGE parent of the warnings\n"
				+ "!SUBENTRY 1 com.ti.ccstudio.branding 2 [^\n]*\n!MESSAGE first warning\n"
				+ "!SUBENTRY 1 com.ti.ccstudio.branding 2 [^\n]*\n!MESSAGE second warning\n.*"));
	}
}
