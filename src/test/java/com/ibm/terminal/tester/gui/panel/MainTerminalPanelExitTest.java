package com.ibm.terminal.tester.gui.panel;

import static com.ibm.terminal.tester.gui.panel.TesterWindow.load;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Dimension;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J12: File > Exit and closing the window save the window size, and the next start uses it. The
 * tester ends the JVM on exit, so each start runs in its own JVM (see {@link #main}).
 */
class MainTerminalPanelExitTest {
	@TempDir
	Path tmp;

	@Test
	void exitAndCloseSaveTheWindowSizeForTheNextStart() throws Exception {
		Path home = tmp.toRealPath();
		File prefs = home.resolve("Application Data/IBM/RFT/Extension for Terminal Applications/userprefs.ini")
				.toFile();

		assertEquals("750x700", start(home, 820, 610, "exit"));
		assertEquals("820", load(prefs).getProperty("frame.width"));
		assertEquals("610", load(prefs).getProperty("frame.height"));

		assertEquals("820x610", start(home, 700, 500, "close"));
		assertEquals("700", load(prefs).getProperty("frame.width"));
		assertEquals("500", load(prefs).getProperty("frame.height"));
	}

	/** Starts the tester in a new JVM; returns the size its window opened with. */
	private static String start(Path home, int w, int h, String how) throws Exception {
		String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Duser.home=" + home, "-cp", cp, MainTerminalPanelExitTest.class.getName(),
				Integer.toString(w), Integer.toString(h), how).redirectErrorStream(true).start();
		if (!p.waitFor(60, TimeUnit.SECONDS)) {
			p.destroyForcibly();
		}
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, p.exitValue(), out);
		int at = out.indexOf("opened ");
		return out.substring(at + 7, out.indexOf('\n', at)).trim();
	}

	/** Child JVM: start the tester, print its size, resize it, then exit by menu or by closing. */
	public static void main(String[] args) throws Exception {
		TesterWindow t = TesterWindow.start(Path.of(System.getProperty("user.home")));
		Dimension d = TesterWindow.onEdt(t.frame::getSize);
		System.out.println("opened " + d.width + "x" + d.height);
		TesterWindow.run(() -> t.frame.setSize(Integer.parseInt(args[0]), Integer.parseInt(args[1])));
		if (args[2].equals("exit")) {
			t.click("Exit");
		} else {
			TesterWindow.run(() -> t.frame.dispatchEvent(new WindowEvent(t.frame, WindowEvent.WINDOW_CLOSING)));
		}
		Thread.sleep(30000);
		System.exit(3);
	}
}
