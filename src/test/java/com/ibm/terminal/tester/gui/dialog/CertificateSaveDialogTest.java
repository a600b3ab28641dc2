package com.ibm.terminal.tester.gui.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.terminal.tester.common.properties.TerminalPreferences;
import com.ibm.terminal.tester.gui.panel.MainTerminalPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Session > Security of the running tester against a local TLS server (openssl s_server on
 * 127.0.0.1) that presents a two-certificate chain made here.
 */
class CertificateSaveDialogTest {

	@TempDir
	static Path tmp;

	static Process server;

	static int port;

	static JFrame frame;

	static ResourceBundle res = ResourceBundle.getBundle("com.ibm.terminal.tester.common.bundle.Resources");

	CertificateSaveDialog dialog;

	@BeforeAll
	static void startServerAndTester() throws Exception {
		System.setProperty("user.home", tmp.resolve("home").toString());
		openssl("req", "-x509", "-newkey", "rsa:1024", "-nodes", "-keyout", "ca.key", "-out", "ca.pem", "-subj",
				"/CN=Test CA", "-days", "2");
		openssl("req", "-newkey", "rsa:1024", "-nodes", "-keyout", "host.key", "-out", "host.csr", "-subj",
				"/CN=127.0.0.1");
		openssl("x509", "-req", "-in", "host.csr", "-CA", "ca.pem", "-CAkey", "ca.key", "-CAcreateserial", "-out",
				"host.pem", "-days", "2");
		port = freePort();
		// SECLEVEL=1 lets OpenSSL 3 use the small test keys.
		server = new ProcessBuilder("openssl", "s_server", "-quiet", "-accept", "127.0.0.1:" + port, "-cert",
				"host.pem", "-key", "host.key", "-cert_chain", "ca.pem", "-cipher", "DEFAULT:@SECLEVEL=1")
				.directory(tmp.toFile()).redirectErrorStream(true)
				.redirectOutput(tmp.resolve("server.log").toFile()).start();
		waitFor(() -> {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return true;
			} catch (Exception e) {
				return null;
			}
		});
		SwingUtilities.invokeAndWait(() -> {
			try {
				MainTerminalPanel.main(new String[0]);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		frame = (JFrame) waitFor(() -> find(null, MainTerminalPanel.class) != null
				? SwingUtilities.getWindowAncestor(find(null, MainTerminalPanel.class)) : null);
	}

	@AfterAll
	static void stopServer() {
		server.destroy();
	}

	@AfterEach
	void closeDialog() throws Exception {
		if (dialog != null)
			onEdt(() -> { dialog.dispose(); return null; });
	}

	@Test
	void fetchesTheChainAndSavesItIntoEachStoreType() throws Exception {
		new File(TerminalPreferences.getCertificateFilePath("pkcs12")).delete();
		new File(TerminalPreferences.getCertificateFilePath("jks")).delete();
		// The host and port typed in the main window reach the dialog.
		Object basicPanel = field(find(null, MainTerminalPanel.class), "basicPanel");
		onEdt(() -> {
			((JTextField) field(basicPanel, "tfHostServer")).setText("127.0.0.1");
			((JTextField) field(basicPanel, "tfPort")).setText(String.valueOf(port));
			return null;
		});
		openSecurityDialog();
		assertEquals("127.0.0.1", onEdt(() -> host().getSelectedItem()));
		assertEquals(String.valueOf(port), onEdt(() -> ((JTextField) field(dialog, "tfPort")).getText()));

		getCertificates();
		assertEquals(res.getString("fte.certdlg.status.certfetchedsuccessfully"), status());
		JComboBox<?> certs = (JComboBox<?>) field(dialog, "cmbCertificates");
		assertEquals(2, (int) onEdt(certs::getItemCount));
		HostCertificate hostCert = (HostCertificate) certs.getItemAt(0);
		assertEquals("CN=127.0.0.1", hostCert.getIssuedTo());
		assertEquals("CN=Test CA", hostCert.getIssuedBy());
		assertEquals("CN=Test CA", ((HostCertificate) certs.getItemAt(1)).getIssuedTo());
		assertEquals("CN=127.0.0.1", onEdt(() -> ((JTable) field(dialog, "tableDetails")).getValueAt(0, 1)));

		save();
		assertEquals(hostCert.getCertificate(), load("pkcs12").getCertificate("127.0.0.1-FTE"));

		// Another store type drops the fetched list until Get Certificates is pressed again.
		onEdt(() -> { storeType().setSelectedItem(res.getString("fte.certdlg.keystoretypep_jks")); return null; });
		assertFalse(onEdt(((JButton) field(dialog, "btnSave"))::isEnabled));
		getCertificates();
		save();
		assertEquals(hostCert.getCertificate(), load("jks").getCertificate("127.0.0.1-FTE"));

		// A second host is added to the same store.
		onEdt(() -> { host().setSelectedItem("localhost"); return null; });
		getCertificates();
		save();
		KeyStore jks = load("jks");
		assertEquals(2, jks.size());
		assertTrue(jks.containsAlias("localhost-FTE"));
		assertTrue(jks.containsAlias("127.0.0.1-FTE"));
	}

	@Test
	void reportsAnEmptyHostAndAHostThatDoesNotAnswer() throws Exception {
		openSecurityDialog();
		onEdt(() -> { host().setSelectedItem(""); return null; });
		getCertificates();
		assertEquals(res.getString("fte.certdlg.status.err.checkhost"), status());

		int deadPort = freePort();
		onEdt(() -> {
			host().setSelectedItem("127.0.0.1");
			((JTextField) field(dialog, "tfPort")).setText(String.valueOf(deadPort));
			return null;
		});
		getCertificates();
		assertTrue(status().startsWith(res.getString("fte.certdlg.status.erringetcert")), status());
		assertTrue(status().contains("Connection refused"), status());
		assertFalse(onEdt(((JButton) field(dialog, "btnSave"))::isEnabled));
	}

	/** Clicks Session > Security and waits for the modal dialog it opens. */
	void openSecurityDialog() throws Exception {
		JMenuItem security = null;
		for (int i = 0; i < frame.getJMenuBar().getMenuCount(); i++) {
			JMenu menu = frame.getJMenuBar().getMenu(i);
			for (int j = 0; j < menu.getItemCount(); j++)
				if (menu.getItem(j) != null && "security".equals(menu.getItem(j).getActionCommand()))
					security = menu.getItem(j);
		}
		SwingUtilities.invokeLater(security::doClick);
		dialog = waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof CertificateSaveDialog && w.isShowing())
					return (CertificateSaveDialog) w;
			return null;
		});
	}

	/** Presses Get Certificates and waits until the button is enabled again. */
	void getCertificates() throws Exception {
		JButton get = (JButton) field(dialog, "btnGetCertificate");
		onEdt(() -> { get.doClick(); return null; });
		waitFor(() -> onEdt(get::isEnabled) ? true : null);
	}

	void save() throws Exception {
		onEdt(() -> { ((JButton) field(dialog, "btnSave")).doClick(); return null; });
		assertEquals(res.getString("fte.certdlg.certsave_success"), status());
	}

	String status() throws Exception {
		return onEdt(((JLabel) field(dialog, "lblStatus"))::getText);
	}

	JComboBox<?> host() throws Exception {
		return (JComboBox<?>) field(dialog, "cmbEditableHost");
	}

	JComboBox<?> storeType() throws Exception {
		return (JComboBox<?>) field(dialog, "cmbKeystoreType");
	}

	static KeyStore load(String type) throws Exception {
		KeyStore ks = KeyStore.getInstance(type);
		try (InputStream in = new FileInputStream(TerminalPreferences.getCertificateFilePath(type))) {
			ks.load(in, TerminalPreferences.getCertificatePassword(type).toCharArray());
		}
		return ks;
	}

	static void openssl(String... args) throws Exception {
		String[] cmd = new String[args.length + 1];
		cmd[0] = "openssl";
		System.arraycopy(args, 0, cmd, 1, args.length);
		Process p = new ProcessBuilder(cmd).directory(tmp.toFile()).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		assertEquals(0, p.waitFor(), String.join(" ", cmd));
	}

	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** The first component of the given type under the container, or under any window when null. */
	static Component find(Container c, Class<?> type) {
		Component[] children = c == null ? Window.getWindows() : c.getComponents();
		for (Component child : children) {
			if (type.isInstance(child))
				return child;
			if (child instanceof Container) {
				Component found = find((Container) child, type);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	static <T> T onEdt(Callable<T> call) throws Exception {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Exception> error = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(call.call());
			} catch (Exception e) {
				error.set(e);
			}
		});
		if (error.get() != null)
			throw error.get();
		return result.get();
	}

	/** Polls until the call gives a non-null value, for at most 20 seconds. */
	static <T> T waitFor(Callable<T> call) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			T value = call.call();
			if (value != null)
				return value;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(50);
		}
	}
}
