/*
 * Drives the tester's certificate dialog end to end. A CA and a host certificate are generated
 * with the openssl command in a temporary folder, an openssl TLS server presents them on a free
 * loopback port, and one tester window is started for the whole class. Each test opens the dialog
 * through the Security menu item, presses its buttons on the event thread and reads its private
 * widgets by reflection. Saved stores are read back with KeyStore, using the path and password
 * that TerminalPreferences gives for each type.
 */
package com.ibm.terminal.tester.gui.dialog;

import static com.ibm.terminal.tester.gui.panel.TesterWindow.await;
import static com.ibm.terminal.tester.gui.panel.TesterWindow.field;
import static com.ibm.terminal.tester.gui.panel.TesterWindow.find;
import static com.ibm.terminal.tester.gui.panel.TesterWindow.onEdt;
import static com.ibm.terminal.tester.gui.panel.TesterWindow.poll;
import static com.ibm.terminal.tester.gui.panel.TesterWindow.text;
import static com.ibm.terminal.tester.gui.panel.TesterWindow.waitWindow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.terminal.tester.common.properties.TerminalPreferences;
import com.ibm.terminal.tester.gui.panel.BasicConnectionPanel;
import com.ibm.terminal.tester.gui.panel.FakeHost;
import com.ibm.terminal.tester.gui.panel.TerminalPanel;
import com.ibm.terminal.tester.gui.panel.TesterWindow;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;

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

	/**
	 * Static so that the folder lives as long as the server and the window that all tests share.
	 */
	@TempDir
	static Path tmp;

	/**
	 * The openssl server process, destroyed once after all tests.
	 */
	static Process server;

	static int port;

	/**
	 * The tester window shared by all tests, so what one test saves or opens is still there for
	 * the next.
	 */
	static TesterWindow w;

	/**
	 * Set by openSecurityDialog; the after-each hook disposes it so the next test can open a fresh
	 * dialog.
	 */
	CertificateSaveDialog dialog;

	@BeforeAll
	static void startServerAndTester() throws Exception {
		openssl("req", "-x509", "-newkey", "rsa:1024", "-nodes", "-keyout", "ca.key", "-out", "ca.pem", "-subj",
				"/CN=Test CA", "-days", "2");
		openssl("req", "-newkey", "rsa:1024", "-nodes", "-keyout", "host.key", "-out", "host.csr", "-subj",
				"/CN=127.0.0.1");
		openssl("x509", "-req", "-in", "host.csr", "-CA", "ca.pem", "-CAkey", "ca.key", "-CAcreateserial", "-out",
				"host.pem", "-days", "2");
		// The server presents the host certificate with the CA as an extra chain certificate, so a
		// client receives both, and its output goes to server.log in the temporary folder.
		port = freePort();
		// SECLEVEL=1 lets OpenSSL 3 use the small test keys.
		server = new ProcessBuilder("openssl", "s_server", "-quiet", "-accept", "127.0.0.1:" + port, "-cert",
				"host.pem", "-key", "host.key", "-cert_chain", "ca.pem", "-cipher", "DEFAULT:@SECLEVEL=1")
				.directory(tmp.toFile()).redirectErrorStream(true)
				.redirectOutput(tmp.resolve("server.log").toFile()).start();
		// Retries a plain TCP connect until it succeeds, so no test runs before s_server listens;
		// returning null tells poll to try again.
		poll(() -> {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return true;
			} catch (Exception e) {
				return null;
			}
		}, "TLS server");
		w = TesterWindow.start(tmp.resolve("home"));
	}

	@AfterAll
	static void stopServer() throws Exception {
		server.destroy();
		w.close();
	}

	@AfterEach
	void closeDialog() throws Exception {
		if (dialog != null)
			onEdt(() -> { dialog.dispose(); return null; });
	}

	@Test
	void fetchesTheChainAndSavesItIntoEachStoreType() throws Exception {
		// Stores left from an earlier test or run are removed, so the first save of each type
		// creates the file and the later size check counts only aliases saved here.
		new File(TerminalPreferences.getCertificateFilePath("pkcs12")).delete();
		new File(TerminalPreferences.getCertificateFilePath("jks")).delete();
		// The host and port typed in the main window reach the dialog.
		BasicConnectionPanel bcp = find(w.frame, BasicConnectionPanel.class, p -> true);
		onEdt(() -> {
			field(bcp, "HOST_SERVER", JTextField.class).setText("127.0.0.1");
			field(bcp, "PORT", JTextField.class).setText(String.valueOf(port));
			return null;
		});
		openSecurityDialog();
		assertEquals("127.0.0.1", onEdt(() -> host().getSelectedItem()));
		assertEquals(String.valueOf(port), onEdt(() -> ((JTextField) get(dialog, "tfPort")).getText()));

		getCertificates();
		assertEquals(text("fte.certdlg.status.certfetchedsuccessfully"), status());
		JComboBox<?> certs = (JComboBox<?>) get(dialog, "cmbCertificates");
		// The server sends the host certificate first and the CA second, so index 0 is the host
		// certificate issued by the CA and index 1 is the CA itself.
		assertEquals(2, (int) onEdt(certs::getItemCount));
		HostCertificate hostCert = (HostCertificate) certs.getItemAt(0);
		assertEquals("CN=127.0.0.1", hostCert.getIssuedTo());
		assertEquals("CN=Test CA", hostCert.getIssuedBy());
		assertEquals("CN=Test CA", ((HostCertificate) certs.getItemAt(1)).getIssuedTo());
		// The details table shows the selected entry, here the host certificate, with its subject
		// in row 0, column 1.
		assertEquals("CN=127.0.0.1", onEdt(() -> ((JTable) get(dialog, "tableDetails")).getValueAt(0, 1)));

		save();
		// The first save writes to the PKCS12 store, the type selected when the dialog opened,
		// under the host name followed by -FTE.
		assertEquals(hostCert.getCertificate(), load("pkcs12").getCertificate("127.0.0.1-FTE"));

		// Another store type drops the fetched list until Get Certificates is pressed again.
		onEdt(() -> { storeType().setSelectedItem(text("fte.certdlg.keystoretypep_jks")); return null; });
		assertFalse(onEdt(((JButton) get(dialog, "btnSave"))::isEnabled));
		getCertificates();
		save();
		assertEquals(hostCert.getCertificate(), load("jks").getCertificate("127.0.0.1-FTE"));

		// A second host is added to the same store.
		onEdt(() -> { host().setSelectedItem("localhost"); return null; });
		getCertificates();
		save();
		KeyStore jks = load("jks");
		// Two entries show that the second save added to the file instead of replacing it.
		assertEquals(2, jks.size());
		assertTrue(jks.containsAlias("localhost-FTE"));
		assertTrue(jks.containsAlias("127.0.0.1-FTE"));
	}

	@Test
	void reportsAnEmptyHostAndAHostThatDoesNotAnswer() throws Exception {
		openSecurityDialog();
		// An empty host gives the check-host status message.
		onEdt(() -> { host().setSelectedItem(""); return null; });
		getCertificates();
		assertEquals(text("fte.certdlg.status.err.checkhost"), status());

		// A host that does not answer after one that did leaves nothing to save.
		onEdt(() -> {
			host().setSelectedItem("127.0.0.1");
			((JTextField) get(dialog, "tfPort")).setText(String.valueOf(port));
			return null;
		});
		// A successful fetch first fills the list, so the later failure must clear it for Save to
		// end up disabled.
		getCertificates();
		// A port that was just free has no listener, so the connection is refused.
		int deadPort = freePort();
		onEdt(() -> { ((JTextField) get(dialog, "tfPort")).setText(String.valueOf(deadPort)); return null; });
		getCertificates();
		// The status starts with the localized fetch-error text and carries the exception message;
		// the status itself is passed as the failure message.
		assertTrue(status().startsWith(text("fte.certdlg.status.erringetcert")), status());
		assertTrue(status().contains("Connection refused"), status());
		assertFalse(onEdt(((JButton) get(dialog, "btnSave"))::isEnabled));
	}

	@Test
	void aNewConfigurationAfterATlsSessionConnectsInPlainText() throws Exception {
		File conn = tmp.resolve("tls" + text("extension")).toFile();
		w.clickAndChoose("Save As", conn); // saved, so Open asks nothing
		// The saved file is overwritten with a minimal configuration that turns SSL on for the
		// local server, then opened again so the panel takes it.
		Files.writeString(conn.toPath(), "host=127.0.0.1\nport=" + port + "\nSSL=true\n");
		w.clickAndChoose("Open", conn);
		openSecurityDialog(); // the terminal trusts the saved host certificate
		getCertificates();
		save();
		onEdt(() -> { dialog.dispose(); return null; });
		TerminalPanel tp = find(w.frame, TerminalPanel.class, p -> true);
		await(w.click("Connect"));
		assertTrue(tp.isConnected());
		await(w.click("Disconnect"));

		// After a TLS session, New must start a configuration without SSL; the plain-text FakeHost
		// below only shows its screen if that holds.
		await(w.click("New"));
		try (FakeHost host = new FakeHost()) {
			BasicConnectionPanel bcp = find(w.frame, BasicConnectionPanel.class, p -> true);
			onEdt(() -> {
				field(bcp, "HOST_SERVER", JTextField.class).setText("127.0.0.1");
				field(bcp, "PORT", JTextField.class).setText(String.valueOf(host.port()));
				return null;
			});
			await(w.click("Connect"));
			FakeHost.waitForScreen(tp, FakeHost.SCREEN);
			await(w.click("Disconnect"));
		}
	}

	/** Clicks Session > Security and waits for the modal dialog it opens. */
	void openSecurityDialog() throws Exception {
		w.click("security");
		dialog = waitWindow(CertificateSaveDialog.class);
	}

	/** Presses Get Certificates and waits until the button is enabled again. */
	void getCertificates() throws Exception {
		JButton button = (JButton) get(dialog, "btnGetCertificate");
		onEdt(() -> { button.doClick(); return null; });
		// Polling until the button is enabled again is how the test knows the fetch has finished.
		poll(() -> button.isEnabled() ? true : null, "Get Certificates enabled again");
	}

	/**
	 * Presses Save and checks the success status, so every caller also asserts that the save
	 * worked.
	 */
	void save() throws Exception {
		onEdt(() -> { ((JButton) get(dialog, "btnSave")).doClick(); return null; });
		assertEquals(text("fte.certdlg.certsave_success"), status());
	}

	/**
	 * Reads the status label's text on the event thread.
	 */
	String status() throws Exception {
		return onEdt(((JLabel) get(dialog, "lblStatus"))::getText);
	}

	JComboBox<?> host() throws Exception {
		return (JComboBox<?>) get(dialog, "cmbEditableHost");
	}

	JComboBox<?> storeType() throws Exception {
		return (JComboBox<?>) get(dialog, "cmbKeystoreType");
	}

	/**
	 * Opens the saved store of the given type; the type string is also the KeyStore type name, so
	 * it must be one KeyStore accepts, such as pkcs12 or jks.
	 */
	static KeyStore load(String type) throws Exception {
		KeyStore ks = KeyStore.getInstance(type);
		try (InputStream in = new FileInputStream(TerminalPreferences.getCertificateFilePath(type))) {
			ks.load(in, TerminalPreferences.getCertificatePassword(type).toCharArray());
		}
		return ks;
	}

	/**
	 * Runs openssl in the temporary folder, discarding its output, and fails with the full command
	 * line as the message when the exit code is not 0.
	 */
	static void openssl(String... args) throws Exception {
		String[] cmd = new String[args.length + 1];
		cmd[0] = "openssl";
		System.arraycopy(args, 0, cmd, 1, args.length);
		Process p = new ProcessBuilder(cmd).directory(tmp.toFile()).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		assertEquals(0, p.waitFor(), String.join(" ", cmd));
	}

	/**
	 * Binding to port 0 lets the system pick an unused port; the socket is closed before the
	 * number is returned, so the port is free but not held.
	 */
	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/**
	 * Reads, by name and through reflection, a private field declared by the object's own class,
	 * not by a superclass.
	 */
	static Object get(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
