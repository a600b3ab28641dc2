package com.ibm.terminal.tester.gui.panel;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import com.ibm.terminal.tester.common.service.FteUtils;

/**
 * Test driver: starts the tester through MainTerminalPanel.main and works its window the way a
 * user does (menu items, labelled fields, modal dialogs found among the open windows).
 */
public final class TesterWindow {
	static final long TIMEOUT_S = 20;

	public final TFrame frame;
	public final MainTerminalPanel panel;

	private TesterWindow(TFrame frame, MainTerminalPanel panel) {
		this.frame = frame;
		this.panel = panel;
	}

	/** Starts the tester with user.home set to home; returns its main window. */
	public static TesterWindow start(Path home) throws Exception {
		System.setProperty("user.home", home.toString());
		List<Frame> before = Arrays.asList(Frame.getFrames());
		onEdt(() -> {
			MainTerminalPanel.main(new String[0]);
			return null;
		});
		for (Frame f : Frame.getFrames()) {
			if (f instanceof TFrame && f.isShowing() && !before.contains(f)) {
				return new TesterWindow((TFrame) f, find(f, MainTerminalPanel.class, p -> true));
			}
		}
		throw new AssertionError("main window not shown");
	}

	/** Closes the window without the exit that the tester does on close. */
	public void close() throws Exception {
		onEdt(() -> {
			for (WindowListener l : frame.getWindowListeners()) {
				if (l instanceof MainTerminalPanel) {
					frame.removeWindowListener(l);
				}
			}
			frame.dispose();
			return null;
		});
	}

	public static String text(String key) {
		return FteUtils.getResourceBundle().getString(key);
	}

	public static <T> T onEdt(Callable<T> c) throws Exception {
		FutureTask<T> task = new FutureTask<>(c);
		SwingUtilities.invokeLater(task);
		try {
			return task.get(TIMEOUT_S, TimeUnit.SECONDS);
		} catch (ExecutionException e) {
			if (e.getCause() instanceof Error) {
				throw (Error) e.getCause();
			}
			throw e;
		}
	}

	public static void run(Runnable r) throws Exception {
		onEdt(() -> {
			r.run();
			return null;
		});
	}

	/** Depth-first search of a component tree (menus are searched through the menu bar). */
	public static <T> T find(Component root, Class<T> type, Predicate<? super T> p) {
		if (type.isInstance(root) && p.test(type.cast(root))) {
			return type.cast(root);
		}
		if (root instanceof Container) {
			for (Component c : ((Container) root).getComponents()) {
				T t = find(c, type, p);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	/** The component a label with the bundle text of key is set for. */
	public static <T> T field(Component root, String key, Class<T> type) {
		JLabel l = find(root, JLabel.class, x -> text(key).equals(x.getText()));
		assertNotNull(l, "label " + key);
		return type.cast(l.getLabelFor());
	}

	public JMenuItem menuItem(String command) {
		JMenuBar bar = frame.getJMenuBar();
		for (int i = 0; i < bar.getMenuCount(); i++) {
			JMenu m = bar.getMenu(i);
			for (int j = 0; j < m.getItemCount(); j++) {
				JMenuItem item = m.getItem(j);
				if (item != null && command.equals(item.getActionCommand())) {
					return item;
				}
			}
		}
		throw new AssertionError("no menu item " + command);
	}

	/** Chooses a menu item; the returned latch opens when its action (and its dialogs) ended. */
	public CountDownLatch click(String command) {
		return clickLater(menuItem(command));
	}

	/** Chooses a menu item that asks for a file, picks f and waits until the action ended. */
	public void clickAndChoose(String command, File f) throws Exception {
		CountDownLatch done = click(command);
		chooseFile(f);
		await(done);
	}

	public static CountDownLatch clickLater(javax.swing.AbstractButton b) {
		CountDownLatch done = new CountDownLatch(1);
		SwingUtilities.invokeLater(() -> {
			try {
				b.doClick(0);
			} finally {
				done.countDown();
			}
		});
		return done;
	}

	public static void await(CountDownLatch done) throws Exception {
		assertTrue(done.await(TIMEOUT_S, TimeUnit.SECONDS), "action did not end");
		run(() -> { });
	}

	/** Waits for a shown dialog holding a component of the given type. */
	public static <T> T waitFor(Class<T> type) throws Exception {
		return poll(() -> {
			for (Window w : Window.getWindows()) {
				T found = w instanceof Dialog && w.isShowing() ? find(w, type, x -> true) : null;
				if (found != null) {
					return found;
				}
			}
			return null;
		}, "window with " + type.getSimpleName());
	}

	/** Waits for a shown window of the given type. */
	public static <W extends Window> W waitWindow(Class<W> type) throws Exception {
		return poll(() -> {
			for (Window w : Window.getWindows()) {
				if (type.isInstance(w) && w.isShowing()) {
					return type.cast(w);
				}
			}
			return null;
		}, "window with " + type.getSimpleName());
	}

	/** Runs look on the event thread until it gives a value (or fails after TIMEOUT_S). */
	public static <T> T poll(Callable<T> look, String what) throws Exception {
		long end = System.currentTimeMillis() + TIMEOUT_S * 1000;
		while (System.currentTimeMillis() < end) {
			T t = onEdt(look);
			if (t != null) {
				return t;
			}
			Thread.sleep(50);
		}
		fail("no " + what);
		return null;
	}

	/** The properties in a file. */
	public static Properties load(File f) throws Exception {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(f)) {
			p.load(in);
		}
		return p;
	}

	/** Picks a file in the open file chooser and approves it, as typing the name and OK does. */
	public static void chooseFile(File f) throws Exception {
		JFileChooser fc = waitFor(JFileChooser.class);
		run(() -> {
			fc.setSelectedFile(f);
			fc.approveSelection();
		});
	}

	/** Answers the open message or confirm dialog; returns its message. */
	public static String answer(int option) throws Exception {
		JOptionPane op = waitFor(JOptionPane.class);
		String msg = String.valueOf(op.getMessage());
		run(() -> op.setValue(option));
		return msg;
	}
}
