/*
 * Drives the Mifare_Ultralight_C window through Swing against the two virtual readers named by
 * ULTRALIGHT_C and ULTRALIGHT. Each test builds and shows a new window on the event thread and
 * reaches its private fields by reflection. It presses buttons with doClick while watching for an
 * error dialog, then checks the log text area, field contents and enabled states. After each test,
 * close disconnects any card still connected and disposes the frame, so every test connects again
 * from the start.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import Pcsc.PcscReader;

/**
 * Drives the window against pcscd and the stand-in cards of stubs/: an Ultralight C in
 * "Virtual PCD 00 00", an Ultralight in "Virtual PCD 00 01".
 */
public class Mifare_Ultralight_CTest {
	/**
	 * Reader names exactly as the reader list shows them; connect selects the reader in the combo
	 * box by this string.
	 */
	private static final String ULTRALIGHT_C = "Virtual PCD 00 00";
	private static final String ULTRALIGHT = "Virtual PCD 00 01";
	/**
	 * Space-separated hex bytes in the form the key field shows them; the default-key check box is
	 * expected to fill in exactly this text.
	 */
	private static final String DEFAULT_KEY = "42 52 45 41 4B 4D 45 49 46 59 4F 55 43 41 4E 21";

	private Mifare_Ultralight_C window;
	private JFrame frame;

	@BeforeEach
	void open() throws Exception {
		// invokeAndWait blocks until the window exists, so the following field lookup sees a
		// non-null window.
		EventQueue.invokeAndWait(() -> window = new Mifare_Ultralight_C());
		frame = field("frame");
		EventQueue.invokeAndWait(() -> frame.setVisible(true));
	}

	@AfterEach
	void close() throws Exception {
		// A test that fails while connected would otherwise leave the card connected for the next
		// test's Connect.
		PcscReader reader = field("readerControl");
		if (reader.isConnectionActive())
			reader.disconnect();
		EventQueue.invokeAndWait(() -> frame.dispose());
	}

	@SuppressWarnings("unchecked")
	private <T> T field(String name) throws Exception {
		Field field = Mifare_Ultralight_C.class.getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(window);
	}

	private void run(Runnable action) throws Exception {
		EventQueue.invokeAndWait(action);
	}

	private void type(String textField, String text) throws Exception {
		JTextComponent component = field(textField);
		// setText replaces the whole content on the event thread, and the caller waits until it is
		// done.
		run(() -> component.setText(text));
	}

	private String text(String textField) throws Exception {
		// Read from the test thread; the invokeAndWait calls before it have finished, so it sees
		// the state left by the last action.
		return ((JTextComponent) field(textField)).getText();
	}

	private boolean enabled(String component) throws Exception {
		return ((Component) field(component)).isEnabled();
	}

	private String log() throws Exception {
		return ((JTextArea) field("textArea")).getText();
	}

	/**
	 * Presses the button as a user does and returns the message of the error dialog that it
	 * showed (closing it), or null when it showed none.
	 */
	private String press(String button) throws Exception {
		AbstractButton component = field(button);
		return press(component);
	}

	/**
	 * doClick runs later on the event thread. A modal dialog opened by the click blocks that
	 * thread inside doClick, so the test thread polls every 50 ms, takes the option pane's message
	 * of any showing JDialog and disposes the dialog. That lets doClick return and the latch count
	 * down. If a click shows several dialogs, the last message read is returned.
	 */
	private static String press(AbstractButton button) throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		EventQueue.invokeLater(() -> {
			button.doClick(0);
			done.countDown();
		});
		String message = null;
		while (!done.await(50, TimeUnit.MILLISECONDS)) {
			for (Window dialog : Window.getWindows()) {
				if (dialog instanceof JDialog && dialog.isShowing()) {
					message = ((JOptionPane) ((JDialog) dialog).getContentPane().getComponent(0)).getMessage().toString();
					// Disposal is only queued, so a later poll may see the same dialog again and
					// read the same message once more.
					EventQueue.invokeLater(() -> dialog.dispose());
				}
			}
		}
		return message;
	}

	private void connect(String reader) throws Exception {
		// Initialize must fill the reader list before a reader can be selected; neither step may
		// show a dialog.
		assertNull(press("btnInitialize"));
		JComboBox<String> readers = field("comboBoxReader");
		run(() -> readers.setSelectedItem(reader));
		assertNull(press("btnConnect"));
	}

	private void choose(String command) throws Exception {
		JComboBox<Object> commands = field("comboBoxCommand");
		run(() -> commands.setSelectedItem(command));
	}

	private String authenticate(String key) throws Exception {
		type("textFieldKey", key);
		return press("btnAuthenticate");
	}

	@Test
	void startOpensTheWindowReady() throws Exception {
		// main opens a second window alongside the one open() created. The loop polls every 50 ms
		// until a showing JFrame other than frame appears.
		Mifare_Ultralight_C.main(new String[0]);
		JFrame started = null;
		while (started == null) {
			Thread.sleep(50);
			for (Frame each : Frame.getFrames())
				if (each != frame && each.isShowing() && each instanceof JFrame)
					started = (JFrame) each;
		}
		List<Component> all = components(started.getContentPane(), new ArrayList<Component>());
		List<String> enabledButtons = new ArrayList<String>();
		for (Component component : all) {
			if (component instanceof JTextArea)
				assertEquals("Program Ready\r\n", ((JTextArea) component).getText());
			// Buttons with empty text are skipped. The rest are collected in depth-first component
			// order, which the expected list must follow.
			if (component instanceof AbstractButton && component.isEnabled() && !((AbstractButton) component).getText().isEmpty())
				enabledButtons.add(((AbstractButton) component).getText());
		}
		assertEquals(List.of("Initialize", "Clear", "Quit"), enabledButtons);
		JFrame shown = started;
		run(() -> shown.dispose());
	}

	/**
	 * Walks the component tree depth first, adding each parent before its children.
	 */
	private static List<Component> components(Container container, List<Component> all) {
		for (Component component : container.getComponents()) {
			all.add(component);
			if (component instanceof Container)
				components((Container) component, all);
		}
		return all;
	}

	@Test
	void initializeListsTheReaders() throws Exception {
		assertNull(press("btnInitialize"));
		JComboBox<String> readers = field("comboBoxReader");
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < readers.getItemCount(); i++)
			names.add(readers.getItemAt(i));
		// containsAll lets the machine list other readers besides the two virtual ones.
		assertTrue(names.containsAll(List.of(ULTRALIGHT_C, ULTRALIGHT)), names.toString());
		assertTrue(enabled("btnConnect"));
	}

	@Test
	void connectNamesTheCardAndResetGoesBackToTheStart() throws Exception {
		connect(ULTRALIGHT_C);
		assertTrue(log().contains("Successfully connected to " + ULTRALIGHT_C));
		assertTrue(log().contains("Card Type: Mifare Ultralight C"));
		// The command list depends on the card: 13 entries for the ULTRALIGHT_C card, 4 for the
		// ULTRALIGHT one.
		assertEquals(13, ((JComboBox<?>) field("comboBoxCommand")).getItemCount());
		assertTrue(enabled("btnStart") && enabled("btnRead") && enabled("btnGetSerialNumber"));
		assertFalse(enabled("btnAuthenticate") || enabled("btnConnect"));

		assertNull(press("buttonReset"));
		// Reset is expected to clear the log to its start text and disconnect. Connect stays
		// disabled until Initialize is pressed again, which connect(ULTRALIGHT) below does.
		assertEquals("Program Ready\r\n", log());
		assertFalse(((PcscReader) field("readerControl")).isConnectionActive());
		assertFalse(enabled("btnConnect") || enabled("btnRead") || enabled("buttonReset"));

		connect(ULTRALIGHT);
		assertTrue(log().contains("Card Type: Mifare Ultralight\r\n"));
		assertEquals(4, ((JComboBox<?>) field("comboBoxCommand")).getItemCount());
		assertFalse(enabled("btnStart"));
	}

	@Test
	void getSerialNumberLogsTheUid() throws Exception {
		connect(ULTRALIGHT);
		assertNull(press("btnGetSerialNumber"));
		// 04 followed by six more bytes: a 7-byte serial number, then status 90 00.
		assertTrue(log().matches("(?s).*<< FF CA 00 00 00\r\n>> 04( [0-9A-F]{2}){6} 90 00\r\n"
				+ "Get Card Serial Number success.*"), log());
	}

	@Test
	void sessionAuthenticatesWithTheKeyOnly() throws Exception {
		connect(ULTRALIGHT_C);
		assertNull(press("btnStart"));
		assertTrue(log().contains("<< FF C2 00 00 02 81 00\r\n>> C0 03 00 90 00 90 00"), log());
		assertTrue(enabled("btnAuthenticate") && !enabled("btnStart"));

		// Empty and short keys are refused before the card is asked
		int sent = log().length();
		assertEquals("Please key-in numeric value for the 3DES Key.", authenticate(""));
		assertEquals("Please fill all the fields in the 3DES Key.", authenticate("01 02 03"));
		assertFalse(log().substring(sent).contains("<<"));

		// Replacing each 42 byte with 44 gives a wrong key; the failure shows in part 2 of the
		// exchange, with status 6300 in the message.
		assertEquals("[6300] Authentication Part 2 failed", authenticate(DEFAULT_KEY.replace("42", "44")));
		assertNull(press("chckbxDefaultKey"));
		assertEquals(DEFAULT_KEY, text("textFieldKey"));
		assertNull(press("btnAuthenticate"));
		assertTrue(log().endsWith("Mutual Authentication success\r\n"), log());

		assertNull(press("btnEnd"));
		assertTrue(log().contains("<< FF C2 00 00 02 82 00\r\n>> C0 03 00 90 00 90 00\r\nEnd Transparent Session success"));
		assertTrue(enabled("btnStart") && !enabled("btnAuthenticate"));
	}

	@Test
	void writePageThenReadPageBringsTheTextBack() throws Exception {
		connect(ULTRALIGHT);
		// With length 8, the 5 text bytes are sent followed by 3 zero bytes, as the logged FF D6
		// command shows.
		type("textFieldPageNum", "5");
		type("textFieldLength", "8");
		type("textFieldText", "Hello");
		assertNull(press("btnWrite"));
		assertTrue(log().contains("<< FF D6 00 05 08 48 65 6C 6C 6F 00 00 00\r\n>> 90 00\r\nWrite success"), log());

		assertNull(press("btnRead"));
		// Only the first five characters are compared, because the read-back also holds the three
		// zero bytes.
		assertEquals("Hello", text("textFieldText").substring(0, 5));
		assertTrue(log().contains("<< FF B0 00 05 08\r\n>> 48 65 6C 6C 6F 00 00 00 90 00\r\nRead success"), log());
	}

	@Test
	void pageFunctionsRefuseBadInput() throws Exception {
		connect(ULTRALIGHT_C);
		assertEquals("Please key-in numeric value for Page Number.", press("btnRead"));
		type("textFieldPageNum", "04");
		assertEquals("Please key-in numeric value for Length.", press("btnWrite"));

		// Each row holds a page, a length and the expected message. The messages show both fields
		// are read as hex: length 14 is 20, above 16, while 06 is in range but not a multiple of
		// 4. Page 30 (48) is past the last page, and pages 03 and 28 are refused as not user data.
		String[][] refused = { { "30", "04", "Please key-in valid Page Number. Valid value: 0 - " },
				{ "04", "03", "Invalid Length. Valid value: 4 - 16." },
				{ "04", "14", "Invalid Length. Valid value: 4 - 16." },
				{ "04", "06", "Invalid Length. Value must be a multiple of 4." },
				{ "03", "04", "Read failed. Page Number is not a User Data Page." },
				{ "28", "04", "Read failed. Page Number is not a User Data Page." } };
		for (String[] input : refused) {
			type("textFieldPageNum", input[0]);
			type("textFieldLength", input[1]);
			assertEquals(input[2], press("btnRead"), input[0] + " " + input[1]);
		}

		type("textFieldPageNum", "04");
		type("textFieldLength", "04");
		assertEquals("Please key-in the data to write.", press("btnWrite"));
		type("textFieldText", "Hello");
		assertEquals("Length does not match.", press("btnWrite"));
		// None of the refused inputs reached the card.
		assertFalse(log().contains("<<"));
	}

	@Test
	void securityCommandsFillTheFieldsAndSend() throws Exception {
		connect(ULTRALIGHT_C);
		// The command shown first after Connect is sent without choosing it
		assertNull(press("btnSend"));
		assertTrue(log().contains("<< FF B0 00 02 04\r\n>> "), log());
		JComboBox<Object> commands = field("comboBoxCommand");
		for (int i = 0; i < commands.getItemCount(); i++) {
			String command = commands.getItemAt(i).toString();
			choose(command);
			boolean write = command.startsWith("Write");
			// The page is the two characters after '('; for example, "Write Authentication 1 Page
			// (2Bh)" gives 2B.
			String page = command.substring(command.indexOf('(') + 1, command.indexOf('(') + 3);
			assertEquals(List.of("FF", write ? "D6" : "B0", "00", page), List.of(text("textFieldCLA"),
					text("textFieldINS"), text("textFieldP1"), text("textFieldP2")), command);
			// The 3DES key command moves 16 bytes, which is 10 in hex; the other commands move one
			// 4-byte page.
			String length = command.contains("3DES") ? "10" : "04";
			assertEquals(write ? length : "00", text("textFieldLc"), command);
			assertEquals(write ? "00" : length, text("textFieldLe"), command);
			assertEquals(write, enabled("textFieldHex"), command);
		}

		choose("Write Authentication 1 Page (2Bh)");
		type("textFieldHex", ">>01 02");
		// Two bytes against Lc 04 are refused before anything is sent.
		assertEquals("Invalid Data. Length of Data does not match Lc Length.", press("btnSend"));
		type("textFieldHex", ">>01 02 03 04");
		assertNull(press("btnSend"));
		choose("Read Authentication 1 Page (2Bh)");
		assertNull(press("btnSend"));
		// The write and the following read of page 2B appear one after the other in the log, with
		// the read returning the four bytes just written.
		assertTrue(log().contains("<< FF D6 00 2B 04 01 02 03 04\r\n>> 90 00\r\nSend success\r\n"
				+ "\nSend Command\r\n<< FF B0 00 2B 04\r\n>> 01 02 03 04 90 00\r\nSend success"), log());
	}

	@Test
	void write3DesKeyPageSetsTheKeyForAuthenticate() throws Exception {
		String newKey = "00 11 22 33 44 55 66 77 88 99 AA BB CC DD EE FF";
		connect(ULTRALIGHT_C);
		// The key page is written only after Start; the chosen command stays selected for the
		// restore in finally.
		assertNull(press("btnStart"));
		choose("Write 3DES Key Page (2Ch - 2Fh)");
		type("textFieldHex", ">>" + newKey);
		assertNull(press("btnSend"));
		try {
			assertEquals("[6300] Authentication Part 2 failed", authenticate(DEFAULT_KEY));
			assertNull(authenticate(newKey));
			assertTrue(log().endsWith("Mutual Authentication success\r\n"), log());
		} finally {
			type("textFieldHex", ">>" + DEFAULT_KEY);
			assertNull(press("btnSend"));
		}
	}

	@Test
	void clearEmptiesTheLogAndQuitClosesTheWindow() throws Exception {
		connect(ULTRALIGHT);
		assertNull(press("buttonClear"));
		assertEquals("", log());

		assertNull(press("buttonQuit"));
		// After Quit, the frame is no longer displayable and the reader has no active connection.
		assertFalse(frame.isDisplayable());
		assertFalse(((PcscReader) field("readerControl")).isConnectionActive());
	}
}
