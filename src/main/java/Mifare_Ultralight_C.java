/*
 * Builds a Swing window that drives a contactless card through a PC/SC reader. It lists readers,
 * connects, and identifies the card type from the ATR. It then offers a serial-number read, page
 * reads and writes, raw read and write commands on fixed special pages and, for the card type that
 * authenticates, a transparent session with 3DES mutual authentication. Each button listener
 * checks its form fields and then calls one of three helper objects that share a single
 * PcscReader; traffic reported through the reader's event handler is appended to the log area.
 * Listeners share the connection, maxPage (set at connect) and apduCommand (set by the command
 * list), and buttons unlock in the order Initialize, Connect, then the function panels.
 */
import AcsCommon.Chain3DES;
import AcsCommon.Helper;

import Pcsc.CardSelector;
import Pcsc.PcscProvider;
import Pcsc.PcscReader;
import Pcsc.ReaderEvent;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.text.ParseException;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.smartcardio.CardException;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.MaskFormatter;

/**
 * Implements the transmit handler so the reader's event handler can report each outgoing command
 * and incoming response to this window's log.
 */
public class Mifare_Ultralight_C extends JFrame implements ReaderEvent.TransmitApduHandler {

	private static final long serialVersionUID = 1L;

	/**
	 * The window that is actually shown: main makes this frame visible, not the JFrame subclass
	 * itself, and every control is added to this frame's content pane.
	 */
	private JFrame frame;
	private JTextField textFieldCLA;
	private JTextField textFieldINS;
	private JTextField textFieldP1;
	private JTextField textFieldP2;
	private JTextField textFieldLc;
	private JTextField textFieldLe;
	private JTextField textFieldText;
	private JTextField textFieldPageNum;
	private JTextField textFieldLength;

	private JComboBox<String> comboBoxReader;
	private JButton btnInitialize;
	private JButton btnConnect;
	private JButton buttonClear;
	private JButton buttonReset;
	private JButton buttonQuit;
	private JTextArea textArea;
	private JPanel panelSecurity;
	private JButton btnSend;
	private JComboBox<Object> comboBoxCommand;
	private JPanel panelAuthentication;
	private JButton btnEnd;
	private JButton btnAuthenticate;
	private JButton btnStart;
	private JCheckBox chckbxDefaultKey;
	private JPanel panelPage;
	private JButton btnRead;
	private JButton btnWrite;
	private JPanel panelCardProperty;
	private JButton btnGetSerialNumber;
	private JFormattedTextField textFieldKey;

	/**
	 * The one reader connection; cardSelector, readerFunctions and mifareUltralight are all built
	 * on it in the constructor, so connecting or disconnecting it affects all three.
	 */
	private PcscReader readerControl;
	private CardSelector cardSelector;
	private ReaderFunctions readerFunctions;
	private MifareUltralight mifareUltralight;
	/**
	 * Encodes the Data (Text) field to bytes for page writes, one byte per character.
	 */
	private Charset characterSet;
	/**
	 * Highest page number that Read Page and Write Page accept; Connect sets it to 15 or 47
	 * depending on the detected card type.
	 */
	private int maxPage;
	/**
	 * Five-byte command (CLA, INS, P1, P2, length) last picked from the command list; the command
	 * list listener writes it and the Send listener reads it.
	 */
	private byte[] apduCommand;
	private MaskFormatter keyMask;
	private JFormattedTextField textFieldHex;

	public static final int FOUR_BYTES = 4;
	public static final int TRANSPARENT_SESSION_EXPECTED_LENGTH = 7;
	/**
	 * Length of each random number in mutual authentication, and the size that the two rotation
	 * helpers work on.
	 */
	public static final int RANDOM_NUMBER_LENGTH = 8;
	public static final int ACTIVATE_TYPE_A_SWITCH_EXPECTED_LENGTH = 10;
	public static final int RECEIVED_RANDOM_NUMBER_INDEX = 15;
	/**
	 * Size of the Authentication Part 2 command data: two eight-byte encrypted random numbers
	 * placed back to back.
	 */
	public static final int SUM_OF_RANDOM_NUMBERS = 16;
	public static final int SIXTEEN_BYTES = 16;
	public static final int GET_RANDOM_NUMBER_EXPECTED_LENGTH = 25;
	public static final int VERIFY_RANDOM_NUMBER_EXPECTED_LENGTH = 26;
	/**
	 * Sixteen space-separated "HH" groups; in a MaskFormatter each H accepts one hex character, so
	 * the mask holds exactly sixteen bytes.
	 */
	public static final String HEX_FORMATTER_SIXTEEN_BYTES = "HH HH HH HH HH HH HH HH HH HH HH HH HH HH HH HH";

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// The window is built and shown on the Swing event dispatch thread, where Swing components
		// must be created.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					Mifare_Ultralight_C window = new Mifare_Ultralight_C();
					window.frame.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Create the application.
	 */
	public Mifare_Ultralight_C() {
		// All three helpers get the same readerControl, so they share one connection and one event
		// handler.
		readerControl = new PcscReader();
		cardSelector = new CardSelector(readerControl);
		readerFunctions = new ReaderFunctions(readerControl);
		mifareUltralight = new MifareUltralight(readerControl);
		characterSet = Charset.forName("US-ASCII");

		// The handler is installed and this window registered as a listener before any button can
		// transmit, so the log captures every command from the first one on.
		readerControl.setEventHandler(new ReaderEvent());
		readerControl.getEventHandler().addEventListener(this);
		// initialize must run before resetControls, because resetControls uses the text area,
		// buttons and panels that initialize creates.
		initialize();
		resetControls();
	}

	/**
	 * Initialize the contents of the frame.
	 */
	private void initialize() {
		frame = new JFrame();
		frame.setBounds(100, 100, 856, 615);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// A null layout means every control below is placed by its absolute bounds.
		frame.getContentPane().setLayout(null);
		
		JLabel lblSelectReader = new JLabel("Select Reader");
		lblSelectReader.setFont(new Font("Verdana", Font.PLAIN, 12));
		lblSelectReader.setBounds(10, 11, 87, 16);
		frame.getContentPane().add(lblSelectReader);
		
		comboBoxReader = new JComboBox<String>();
		comboBoxReader.setFont(new Font("Verdana", Font.PLAIN, 12));
		comboBoxReader.setEnabled(false);
		comboBoxReader.setBounds(107, 9, 273, 20);
		frame.getContentPane().add(comboBoxReader);

		btnInitialize = new JButton("Initialize");
		btnInitialize.setFont(new Font("Verdana", Font.PLAIN, 12));
		btnInitialize.setEnabled(true);
		btnInitialize.setBounds(212, 40, 168, 25);
		frame.getContentPane().add(btnInitialize);

		btnConnect = new JButton("Connect");
		btnConnect.setFont(new Font("Verdana", Font.PLAIN, 12));
		btnConnect.setEnabled(false);
		btnConnect.setBounds(212, 67, 168, 25);
		frame.getContentPane().add(btnConnect);

		JLabel lblApduLogs = new JLabel("APDU Logs:");
		lblApduLogs.setFont(new Font("Verdana", Font.PLAIN, 12));
		lblApduLogs.setBounds(390, 263, 87, 16);
		frame.getContentPane().add(lblApduLogs);

		buttonClear = new JButton("Clear");
		buttonClear.setFont(new Font("Verdana", Font.PLAIN, 12));
		buttonClear.setBounds(390, 540, 140, 25);
		frame.getContentPane().add(buttonClear);

		buttonReset = new JButton("Reset");
		buttonReset.setFont(new Font("Verdana", Font.PLAIN, 12));
		buttonReset.setEnabled(false);
		buttonReset.setBounds(540, 540, 140, 25);
		frame.getContentPane().add(buttonReset);

		buttonQuit = new JButton("Quit");
		buttonQuit.setFont(new Font("Verdana", Font.PLAIN, 12));
		buttonQuit.setBounds(690, 540, 140, 25);
		frame.getContentPane().add(buttonQuit);

		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setBounds(390, 290, 440, 239);
		frame.getContentPane().add(scrollPane);

		textArea = new JTextArea();
		scrollPane.setViewportView(textArea);
		textArea.setText("");
		textArea.setLineWrap(true);

		panelSecurity = new JPanel();
		panelSecurity.setBorder(new TitledBorder(null, "Security Functions", TitledBorder.LEADING, TitledBorder.TOP,
				null, null));
		panelSecurity.setBounds(390, 11, 440, 241);
		frame.getContentPane().add(panelSecurity); // SECURITY FUNCTIONS
		panelSecurity.setLayout(null);

		btnSend = new JButton("Send Command");
		btnSend.setFont(new Font("Verdana", Font.PLAIN, 12));
		btnSend.setEnabled(true);
		btnSend.setBounds(262, 199, 168, 25);
		panelSecurity.add(btnSend);

		JLabel lblSelectCommand = new JLabel("Select Reader");
		lblSelectCommand.setFont(new Font("Verdana", Font.PLAIN, 12));
		lblSelectCommand.setBounds(10, 22, 87, 16);
		panelSecurity.add(lblSelectCommand);

		comboBoxCommand = new JComboBox<Object>();
		comboBoxCommand.setBounds(10, 49, 420, 25);
		panelSecurity.add(comboBoxCommand);

		JLabel lblClaHex = new JLabel("CLA");
		lblClaHex.setHorizontalAlignment(SwingConstants.CENTER);
		lblClaHex.setFont(new Font("Verdana", Font.PLAIN, 12));
		lblClaHex.setBounds(10, 85, 40, 16);
		panelSecurity.add(lblClaHex);

		textFieldCLA = new JTextField();
		textFieldCLA.setEditable(false);
		textFieldCLA.setHorizontalAlignment(SwingConstants.CENTER);
		textFieldCLA.setColumns(2);
		textFieldCLA.setDocument(new JTextFieldLimit(2, true));
		textFieldCLA.setBounds(10, 105, 40, 20);
		panelSecurity.add(textFieldCLA);

		textFieldINS = new JTextField();
		textFieldINS.setEditable(false);
		textFieldINS.setHorizontalAlignment(SwingConstants.CENTER);
		textFieldINS.setColumns(2);
		textFieldINS.setDocument(new JTextFieldLimit(2, true));
		textFieldINS.setBounds(60, 105, 40, 20);
		panelSecurity.add(textFieldINS);

		JLabel lblInsHex = new JLabel("INS");
		lblInsHex.setHorizontalAlignment(SwingConstants.CENTER);
		lblInsHex.setFont(new Font("Verdana", Font.PLAIN, 12));
		lblInsHex.setBounds(60, 85, 40, 16);
		panelSecurity.add(lblInsHex);

		JLabel lblP1Hex = new JLabel("P1");
		lblP1Hex.setHorizontalAlignment(SwingConstants.CENTER);
		lblP1Hex.setFont(new Font("Verdana", Font.PLAIN, 12));
		lblP1Hex.setBounds(110, 85, 40, 16);
		panelSecurity.add(lblP1Hex);

		textFieldP1 = new JTextField();
		textFieldP1.setEditable(false);
		textFieldP1.setHorizontalAlignment(SwingConstants.CENTER);
		textFieldP1.setColumns(2);
		textFieldP1.setDocument(new JTextFieldLimit(2, true));
		textFieldP1.setBounds(110, 105, 40, 20);
		panelSecurity.add(textFieldP1);

		JLabel lblP2Hex = new JLabel("P2");
		lblP2Hex.setHorizontalAlignment(SwingConstants.CENTER);
		lblP2Hex.setFont(new Font("Verdana", Font.PLAIN, 12));
		lblP2Hex.setBounds(160, 85, 40, 16);
		panelSecurity.add(lblP2Hex);

		textFieldP2 = new JTextField();
		textFieldP2.setEditable(false);
		textFieldP2.setHorizontalAlignment(SwingConstants.CENTER);
		textFieldP2.setColumns(2);
		textFieldP2.setDocument(new JTextFieldLimit(2, true));
		textFieldP2.setBounds(160, 105, 40, 20);
		panelSecurity.add(textFieldP2);

		textFieldLc = new JTextField();
		textFieldLc.setEditable(false);
		textFieldLc.setHorizontalAlignment(SwingConstants.CENTER);
		textFieldLc.setColumns(2);
		textFieldLc.setDocument(new JTextFieldLimit(2, true));
		textFieldLc.setBounds(210, 105, 40, 20);
		panelSecurity.add(textFieldLc);

		JLabel lblLcHex = new JLabel("Lc");
		lblLcHex.setHorizontalAlignment(SwingConstants.CENTER);
		lblLcHex.setFont(new Font("Verdana", Font.PLAIN, 12));
		lblLcHex.setBounds(210, 85, 40, 16);
		panelSecurity.add(lblLcHex);

		JLabel lblLeHex = new JLabel("Le");
		lblLeHex.setHorizontalAlignment(SwingConstants.CENTER);
		lblLeHex.setFont(new Font("Verdana", Font.PLAIN, 12));
		lblLeHex.setBounds(260, 85, 40, 16);
		panelSecurity.add(lblLeHex);

		textFieldLe = new JTextField();
		textFieldLe.setEditable(false);
		textFieldLe.setHorizontalAlignment(SwingConstants.CENTER);
		textFieldLe.setColumns(2);
		textFieldLe.setDocument(new JTextFieldLimit(2, true));
		textFieldLe.setBounds(260, 105, 40, 20);
		panelSecurity.add(textFieldLe);

		JLabel lblData = new JLabel("Data (Hex)");
		lblData.setFont(new Font("Verdana", Font.PLAIN, 12));
		lblData.setBounds(10, 136, 87, 16);
		panelSecurity.add(lblData);

		panelAuthentication = new JPanel();
		panelAuthentication.setBorder(new TitledBorder(
				new EtchedBorder(EtchedBorder.LOWERED, new Color(255, 255, 255), new Color(160, 160, 160)),
				"Authentication Function", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
		panelAuthentication.setBounds(10, 159, 370, 173);
		frame.getContentPane().add(panelAuthentication); // AUTHENTICATION PANEL
		panelAuthentication.setLayout(null);

		btnAuthenticate = new JButton("Authenticate");

		btnAuthenticate.setFont(new Font("Verdana", Font.PLAIN, 12));
		btnAuthenticate.setEnabled(true);
		btnAuthenticate.setBounds(192, 99, 168, 25);
		panelAuthentication.add(btnAuthenticate);

		btnStart = new JButton("Start Session");

		btnStart.setFont(new Font("Verdana", Font.PLAIN, 12));
		btnStart.setEnabled(true);
		btnStart.setBounds(192, 11, 168, 25);
		panelAuthentication.add(btnStart);

		JLabel lblKeyHex = new JLabel("3DES Key (Hex)");
		lblKeyHex.setFont(new Font("Verdana", Font.PLAIN, 12));
		lblKeyHex.setBounds(10, 36, 118, 16);
		panelAuthentication.add(lblKeyHex);

		chckbxDefaultKey = new JCheckBox("Use Default Key");
		chckbxDefaultKey.setBounds(10, 95, 133, 23);
		panelAuthentication.add(chckbxDefaultKey);

		// Key text box needs to be a formatted text box to allow only hex bytes
		keyMask = null;
		MaskFormatter hexMask = null;
		try {
			// Each field gets its own formatter of sixteen hex byte pairs, as a formatter works on
			// one field at a time. A command later replaces the hex data field's.
			keyMask = new MaskFormatter(HEX_FORMATTER_SIXTEEN_BYTES);
			hexMask = new MaskFormatter(HEX_FORMATTER_SIXTEEN_BYTES);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Underscores mark the byte positions that have not been typed yet.
		keyMask.setPlaceholderCharacter('_');
		hexMask.setPlaceholderCharacter('_');

		textFieldKey = new JFormattedTextField(keyMask);
		textFieldKey.setBounds(10, 63, 350, 27);
		panelAuthentication.add(textFieldKey);

		// Data text box needs to be a formatted text box to allow only hex bytes
		textFieldHex = new JFormattedTextField(hexMask);
		textFieldHex.setBounds(10, 163, 420, 25);
		panelSecurity.add(textFieldHex);
		

		
		btnEnd = new JButton("End Session");
		btnEnd.setBounds(192, 135, 168, 25);
		panelAuthentication.add(btnEnd);

		btnEnd.setFont(new Font("Verdana", Font.PLAIN, 12));
		btnEnd.setEnabled(true);
		// Ends the transparent session. On success the session controls go back to the pre-session
		// state: only Start Session stays usable and the key field is cleared.
		btnEnd.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				try {
					displayMessage("\nEnd Transparent Session");
					mifareUltralight.endSession();
					displayMessage("End Transparent Session success");

					enableSession(false);
					// Clears the key and unticks the default-key box, so the next session starts
					// with an empty key.
					setDefaultKey(false);
				} catch (CardException e) {
					displayErrorMessage(PcscProvider.getScardErrorMessage(e) + "\nPlease re-connect using Connect button.");
				} catch (Exception e) {
					displayErrorMessage(e.getMessage());
				}
			}
		});
		
	    panelPage = new JPanel();
		panelPage.setBorder(new TitledBorder(
				new EtchedBorder(EtchedBorder.LOWERED, new Color(255, 255, 255), new Color(160, 160, 160)),
				"PageFunctions", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
		panelPage.setBounds(10, 343, 370, 222);
		frame.getContentPane().add(panelPage); // PAGE PANEL
		panelPage.setLayout(null);
		
				
		btnRead = new JButton("Read Page");

		btnRead.setFont(new Font("Verdana", Font.PLAIN, 12));
		btnRead.setEnabled(true);
		btnRead.setBounds(192, 149, 168, 25);
		panelPage.add(btnRead);

		btnWrite = new JButton("Write Page");

		btnWrite.setFont(new Font("Verdana", Font.PLAIN, 12));
		btnWrite.setEnabled(true);
		btnWrite.setBounds(192, 185, 168, 25);
		panelPage.add(btnWrite);
		
		textFieldText = new JTextField();
		textFieldText.setColumns(10);
		textFieldText.setDocument(new JTextFieldLimit(SIXTEEN_BYTES));
		textFieldText.setBounds(10, 113, 350, 25);
		panelPage.add(textFieldText);
		
		JLabel lblDataText = new JLabel("Data (Text)");
		lblDataText.setFont(new Font("Verdana", Font.PLAIN, 12));
		lblDataText.setBounds(10, 86, 350, 16);
		panelPage.add(lblDataText);
		
		JLabel lblPageNumHex = new JLabel("Page Number (Hex)");
		lblPageNumHex.setFont(new Font("Verdana", Font.PLAIN, 12));
		lblPageNumHex.setBounds(10, 25, 145, 16);
		panelPage.add(lblPageNumHex);
		
		textFieldPageNum = new JTextField();
		textFieldPageNum.setHorizontalAlignment(SwingConstants.CENTER);
		textFieldPageNum.setColumns(2);
		textFieldPageNum.setDocument(new JTextFieldLimit(2, true));
		textFieldPageNum.setBounds(165, 24, 40, 20);
		panelPage.add(textFieldPageNum);
		
		textFieldLength = new JTextField();
		textFieldLength.setHorizontalAlignment(SwingConstants.CENTER);
		textFieldLength.setColumns(2);
		textFieldLength.setDocument(new JTextFieldLimit(2, true));
		textFieldLength.setBounds(165, 55, 40, 20);
		panelPage.add(textFieldLength);
		
		JLabel lblLengthHex = new JLabel("Length (Hex)");
		lblLengthHex.setFont(new Font("Verdana", Font.PLAIN, 12));
		lblLengthHex.setBounds(10, 56, 145, 16);
		panelPage.add(lblLengthHex);
		
		 panelCardProperty = new JPanel();
		panelCardProperty.setBorder(
				new TitledBorder(null, "Card Property", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		panelCardProperty.setBounds(10, 103, 370, 45);
		frame.getContentPane().add(panelCardProperty); // CARD PROPERTY PANEL
		panelCardProperty.setLayout(null);
		
		btnGetSerialNumber = new JButton("Get Serial Number");
		btnGetSerialNumber.setBounds(192, 11, 168, 25);
		panelCardProperty.add(btnGetSerialNumber);
		btnGetSerialNumber.setFont(new Font("Verdana", Font.PLAIN, 12));
		btnGetSerialNumber.setEnabled(true);
		

		// Button listeners

		btnInitialize.addActionListener(new ActionListener() {
			// Fills the reader list afresh on each press, so readers plugged in since the last
			// press show up.
			public void actionPerformed(ActionEvent arg0) {
				comboBoxReader.setEnabled(true);
				comboBoxReader.removeAllItems();

				try {
					// List all the connected readers to the combo box
						String[] readers = readerControl.listTerminals();
						for (int i = 0; i < readers.length; i++) {
							comboBoxReader.addItem(readers[i]);
						}
						// With a single reader the combo box has already selected the first item
						// added, so an explicit selection is made only when there are several.
						if (readers.length > 1)
							comboBoxReader.setSelectedIndex(0);

						btnConnect.setEnabled(true);
					
				} catch (CardException e) {
					displayErrorMessage(PcscProvider.getScardErrorMessage(e));
				} catch (Exception e) {
					displayErrorMessage(e.getMessage() + "\r\n");
				}
			}
		});

		btnConnect.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				try {
					// Drops any open connection before connecting to the reader now selected.
					if (readerControl.isConnectionActive())
						readerControl.disconnect();

					readerControl.connect(comboBoxReader.getSelectedIndex(), "*");
					displayMessage("\r\n" + "Successfully connected to "
							+ comboBoxReader.getItemAt(comboBoxReader.getSelectedIndex()));

					// The card type comes from the ATR. The branches below set maxPage and decide
					// whether the authentication panel is usable; any other type, or the
					// authenticating type on a reader whose name contains either listed substring,
					// ends as unsupported.
					String cardType = cardSelector.getCardNameOnRid(readerControl.getAtr());
					if (cardType == "Mifare Ultralight") {
						maxPage = 15;

						enableAuthenticateFunction(false);
						displayMessage("\r\n" + "Card Type: Mifare Ultralight");
					} else if (cardType == "Mifare Ultralight C" && 
								!(comboBoxReader.getItemAt(comboBoxReader.getSelectedIndex()).contains("ACS ACR1222 3S PICC")) &&
								!(comboBoxReader.getItemAt(comboBoxReader.getSelectedIndex()).contains("ACS ACR122"))) {
						// 47 is page 2Fh, the last page of the key range that the command list
						// offers for this card type.
						maxPage = 47;

						enableAuthenticateFunction(true);
						// The panel is enabled as a whole first, then enableSession(false) leaves
						// Start Session as the only session control that can be used.
						enableSession(false);
						displayMessage("\r\n" + "Card Type: Mifare Ultralight C");
					} else {
						displayErrorMessage("Card not supported. Please present Mifare Ultralight card." + "\r\n");
						// Returning here keeps Initialize and Connect enabled and the function
						// panels unchanged, so another card can be presented and Connect pressed
						// again.
						return;
					}

					btnInitialize.setEnabled(false);
					btnConnect.setEnabled(false);
					buttonReset.setEnabled(true);

					comboBoxReader.setEnabled(false);

					enablePageFunctions(true);
					enableSecurityFunctions(true);
					setEnabled(panelCardProperty, true);
					// The list must exist before an entry can be selected. Selecting the first
					// entry runs the command list listener, which fills apduCommand and the header
					// fields; the first entry in both lists is a read, so the hex field starts
					// disabled.
					createCommandList(cardType);
					comboBoxCommand.setSelectedIndex(0);
					textFieldHex.setEnabled(false);

				} catch (Exception e) {
					displayErrorMessage(e.getMessage() + "\r\n");
				}
			}
		});

		buttonClear.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				textArea.setText("");
			}
		});

		buttonReset.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				// Disconnect current connection then reset
				try {
					if (readerControl.isConnectionActive())
						readerControl.disconnect();

					// resetControls puts the window back to the startup state, with only
					// Initialize enabled.
					resetControls();
				} catch (CardException e) {
					displayErrorMessage(PcscProvider.getScardErrorMessage(e));
				} catch (Exception e) {
					displayErrorMessage(e.getMessage());
				}
			}
		});

		buttonQuit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				try {
					if (readerControl.isConnectionActive())
						readerControl.disconnect();

					System.gc();
					frame.dispose();

				} catch (CardException e) {
					displayErrorMessage(PcscProvider.getScardErrorMessage(e));
				} catch (Exception e) {
					displayErrorMessage(e.getMessage());
				}
			}
		});

		btnGetSerialNumber.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				try {
					displayMessage("\nGet Card Serial Number");
					readerFunctions.getSerialNumber();
					displayMessage("Get Card Serial Number success");
				} catch (CardException e) {
					displayErrorMessage(PcscProvider.getScardErrorMessage(e) + "\nPlease re-connect using Connect button.");
				} catch (Exception e) {
					displayErrorMessage(e.getMessage());
				}
			}
		});

		comboBoxCommand.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				// These labels must match those built in createCommandList exactly. Otherwise no
				// case runs and apduCommand keeps the previous command.
				String command = String.valueOf(comboBoxCommand.getSelectedItem());
				// In every entry INS B0 reads and D6 writes, P2 is the page number, and the last
				// byte is the data length: 04 is one four-byte page, while the key entry's 10h (16
				// bytes) spans the four pages 2Ch to 2Fh.
				switch (command) {
				case "Read Lock Bytes Page (02h)":
					apduCommand = new byte[] { (byte) 0xFF, (byte) 0xB0, 0x00, 0x02, 0x04 };
					setTextBoxApduCommand(apduCommand, false);
					break;
				case "Write Lock Bytes Page (02h)":
					apduCommand = new byte[] { (byte) 0xFF, (byte) 0xD6, 0x00, 0x02, 0x04 };
					setTextBoxApduCommand(apduCommand, true);
					break;
				case "Read OTP Page (03h)":
					apduCommand = new byte[] { (byte) 0xFF, (byte) 0xB0, 0x00, 0x03, 0x04 };
					setTextBoxApduCommand(apduCommand, false);
					break;
				case "Write OTP Page (03h)":
					apduCommand = new byte[] { (byte) 0xFF, (byte) 0xD6, 0x00, 0x03, 0x04 };
					setTextBoxApduCommand(apduCommand, true);
					break;
				case "Read Lock Bytes Page (28h)":
					apduCommand = new byte[] { (byte) 0xFF, (byte) 0xB0, 0x00, 0x28, 0x04 };
					setTextBoxApduCommand(apduCommand, false);
					break;
				case "Write Lock Bytes Page (28h)":
					apduCommand = new byte[] { (byte) 0xFF, (byte) 0xD6, 0x00, 0x28, 0x04 };
					setTextBoxApduCommand(apduCommand, true);
					break;
				case "Read Counter Page (29h)":
					apduCommand = new byte[] { (byte) 0xFF, (byte) 0xB0, 0x00, 0x29, 0x04 };
					setTextBoxApduCommand(apduCommand, false);
					break;
				case "Write Counter Page (29h)":
					apduCommand = new byte[] { (byte) 0xFF, (byte) 0xD6, 0x00, 0x29, 0x04 };
					setTextBoxApduCommand(apduCommand, true);
					break;
				case "Read Authentication 0 Page (2Ah)":
					apduCommand = new byte[] { (byte) 0xFF, (byte) 0xB0, 0x00, 0x2A, 0x04 };
					setTextBoxApduCommand(apduCommand, false);
					break;
				case "Write Authentication 0 Page (2Ah)":
					apduCommand = new byte[] { (byte) 0xFF, (byte) 0xD6, 0x00, 0x2A, 0x04 };
					setTextBoxApduCommand(apduCommand, true);
					break;
				case "Read Authentication 1 Page (2Bh)":
					apduCommand = new byte[] { (byte) 0xFF, (byte) 0xB0, 0x00, 0x2B, 0x04 };
					setTextBoxApduCommand(apduCommand, false);
					break;
				case "Write Authentication 1 Page (2Bh)":
					apduCommand = new byte[] { (byte) 0xFF, (byte) 0xD6, 0x00, 0x2B, 0x04 };
					setTextBoxApduCommand(apduCommand, true);
					break;
				case "Write 3DES Key Page (2Ch - 2Fh)":
					apduCommand = new byte[] { (byte) 0xFF, (byte) 0xD6, 0x00, 0x2C, 0x10 };
					setTextBoxApduCommand(apduCommand, true);
					break;
				}
			}
		});

		btnSend.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				byte[] writeToPage = null;
				try {
					// apduCommand holds the last command chosen from the list, and its INS byte decides
					// whether hex data is sent. Reads send no data.
					if (apduCommand[1] == (byte) 0xB0) {
						writeToPage = null;
					} else if (apduCommand[1] == (byte) 0xD6) {
						// The masked hex text is turned into bytes with Helper.getBytes, and an
						// empty result is rejected.
						writeToPage = Helper.getBytes(textFieldHex.getText());

						if (writeToPage.length == 0) {
							displayErrorMessage("Please key-in numeric value for Page Number.");
							return;
						}

						// For writes apduCommand[4] is Lc. Fewer bytes than Lc are rejected, while more
						// bytes pass this check.
						if (writeToPage.length < apduCommand[4]) {
							displayErrorMessage("Invalid Data. Length of Data does not match Lc Length.");
							return;
						}
					}

					displayMessage("\nSend Command");
					// Read commands pass null data, and write commands pass the bytes taken from
					// the hex field.
					mifareUltralight.sendCommand(apduCommand, writeToPage);
					displayMessage("Send success");
				} catch (CardException e) {
					displayErrorMessage(
							PcscProvider.getScardErrorMessage(e) + "\nSession is still active. Please End the Session first.");
				} catch (Exception e) {
					displayErrorMessage(e.getMessage());
				}
			}
		});

		btnAuthenticate.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The key is read from the masked field. An empty result means nothing was typed,
				// and fewer than sixteen bytes means some pairs are still blank.
				byte[] key = Helper.getBytes(textFieldKey.getText());

				if (key.length == 0) {
					displayErrorMessage("Please key-in numeric value for the 3DES Key.");
					return;
				}

				if (key.length < SIXTEEN_BYTES) {
					displayErrorMessage("Please fill all the fields in the 3DES Key.");
					return;
				}

				// The key is handed to the helper before any card exchange begins.
				mifareUltralight.setAuthenticationKey(key);
				try {
					displayMessage("Mutual Authentication");
					displayMessage("ISO 14443-3 Type A switch");

					// The antenna field switch comes before Part 1; each card step below runs only
					// if the step before it did not throw.
					mifareUltralight.switchAntennaField();
					displayMessage("ISO 14443-3 Type A switch enabled");
					displayMessage("Authentication Part 1");

					// The card answers Part 1 with its eight-byte random number in encrypted form.
					byte[] encryptedRandomNumberA = mifareUltralight.getCardRandomNumber();
					displayMessage("Authentication Part 1 success");

					byte[] commandData = new byte[SUM_OF_RANDOM_NUMBERS];
					// The typed key is rearranged by reformat3DesKey before the 3DES key is built;
					// see that method for the byte order.
					SecretKey skey = Chain3DES.createKey(reformat3DesKey(key));
					// The first decryption starts the chain with an IV of eight zero bytes.
					byte[] decryptedRandomNumberA = Chain3DES.decrypt(encryptedRandomNumberA,
							new IvParameterSpec(new byte[8]), skey);
					byte[] shiftDecryptedRandomNumberA = shiftCardRandomNumber(decryptedRandomNumberA);
					byte[] randomNumberB = generateTerminalRandomNumber();
					// Each encryption takes the last ciphertext block exchanged as its IV. The
					// terminal number is chained from the card's block, and the rotated card
					// number is chained from the terminal's block, so the two blocks form one
					// continuing CBC chain.
					byte[] encryptedRandomNumberB = Chain3DES.encrypt(randomNumberB,
							new IvParameterSpec(encryptedRandomNumberA), skey);
					byte[] encryptedShiftedRandomNumberA = Chain3DES.encrypt(shiftDecryptedRandomNumberA,
							new IvParameterSpec(encryptedRandomNumberB), skey);

					// Command data is the encrypted terminal number followed by the encrypted
					// rotated card number, 8 + 8 = 16 bytes.
					System.arraycopy(encryptedRandomNumberB, 0, commandData, 0, RANDOM_NUMBER_LENGTH);
					System.arraycopy(encryptedShiftedRandomNumberA, 0, commandData, RANDOM_NUMBER_LENGTH, RANDOM_NUMBER_LENGTH);

					displayMessage("\nAuthentication Part 2");
					// The card replies with the terminal's random number rotated and encrypted,
					// chained from the last block sent, which is why that block is the IV for
					// decryption.
					byte[] encryptedRotatedRandomNumberB = mifareUltralight.getDataFromCard(commandData);
					displayMessage("Authentication Part 2 success");

					byte[] decryptedRotatedRandomNumberB = Chain3DES.decrypt(encryptedRotatedRandomNumberB,
							new IvParameterSpec(encryptedShiftedRandomNumberA), skey);
					// Rotating right by one undoes the card's left rotation, so a card that
					// decrypted correctly yields randomNumberB again.
					byte[] extractedRandomNumberB = extractTerminalRandomNumber(decryptedRotatedRandomNumberB);

					// A mismatch only logs a failure message; it raises no exception and shows no
					// dialog.
					if (Arrays.equals(extractedRandomNumberB, randomNumberB))
						displayMessage("\nMutual Authentication success");
					else
						displayMessage("\nMutual Authentication failed");

				} catch (CardException e1) {
					displayErrorMessage(PcscProvider.getScardErrorMessage(
							e1) + "\nSession is still active. Please End the Session first.");
				} catch (Exception e2) {
					displayErrorMessage(e2.getMessage());
				}
			}
		});

		btnStart.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				try {
					displayMessage("\nStart Transparent Session");
					mifareUltralight.startSession();
					displayMessage("Start Transparent Session success");

					// Entering the session disables Start Session and enables the key field, the
					// default-key box, Authenticate and End Session.
					enableSession(true);
				} catch (CardException ex) {
					displayErrorMessage(
							PcscProvider.getScardErrorMessage(ex) + "\nPlease re-connect using Connect button.");
				} catch (Exception e) {
					displayErrorMessage(e.getMessage());
				}
			}
		});

		btnRead.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				// Both fields are typed in hex and only the first byte of each is used. For
				// example, Length "10" is 16 bytes (four pages), "0C" is 12, and "06" is rejected
				// below as not a multiple of four.
				byte pageNumber, length;
				final int MINLENGTH = 4;
				final int MAXLENGTH = 16;

				if (textFieldPageNum.getText().length() == 0) {
					displayErrorMessage("Please key-in numeric value for Page Number.");
					return;
				}

				if (textFieldLength.getText().length() == 0) {
					displayErrorMessage("Please key-in numeric value for Length.");
					return;
				}

				pageNumber = Helper.getBytes(textFieldPageNum.getText())[0];
				length = Helper.getBytes(textFieldLength.getText())[0];

				if (pageNumber > maxPage) {
					displayErrorMessage("Please key-in valid Page Number. Valid value: 0 - ");
					return;
				}

				if (length < MINLENGTH || length > MAXLENGTH) {
					displayErrorMessage("Invalid Length. Valid value: 4 - 16.");
					return;
				}

				if ((length % MINLENGTH) != 0) {
					displayErrorMessage("Invalid Length. Value must be a multiple of 4.");
					return;
				}

				// The helper decides which pages hold user data, and pages it rejects are never
				// read.
				if (mifareUltralight.isPageNotUserData(pageNumber)) {
					displayErrorMessage("Read failed. Page Number is not a User Data Page.");
					return;
				}

				try {
					displayMessage("\nRead Binary");
					byte[] binaryPage = mifareUltralight.readBinaryPage(pageNumber, length);
					// The bytes read are turned into text with Helper.byteArrayToString and shown
					// in the Data (Text) field.
					textFieldText.setText(Helper.byteArrayToString(binaryPage, binaryPage.length));
					displayMessage("Read success");

				} catch (CardException e) {
					displayErrorMessage(PcscProvider.getScardErrorMessage(
							e) + "\nSession is still active. Please End the Session first.");
				} catch (Exception ex) {
					displayErrorMessage(ex.getMessage());
				}
			}
		});

		btnWrite.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				// Runs the same page and length checks as Read Page, and also requires the text to
				// fit within the length. For example, Length "08" with the text "HELLO" passes (5
				// ≤ 8), while "0C" is 12 and lets up to twelve characters through.
				byte pageNumber, length;
				final int MINLENGTH = 4;
				final int MAXLENGTH = 16;
				byte[] page = null;
				

				if (textFieldPageNum.getText().length() == 0) {
					displayErrorMessage("Please key-in numeric value for Page Number.");
					return;
				}

				if (textFieldLength.getText().length() == 0) {
					displayErrorMessage("Please key-in numeric value for Length.");
					return;
				}

				pageNumber = Helper.getBytes(textFieldPageNum.getText())[0];
				length = Helper.getBytes(textFieldLength.getText())[0];

				if (pageNumber > maxPage) {
					displayErrorMessage("Please key-in valid Page Number. Valid value: 0 - ");
					return;
				}

				if (length < MINLENGTH || length > MAXLENGTH) {
					displayErrorMessage("Invalid Length. Valid value: 4 - 16.");
					return;
				}

				if ((length % MINLENGTH) != 0) {
					displayErrorMessage("Invalid Length. Value must be a multiple of 4.");
					return;
				}

				if (textFieldText.getText().length() == 0) {
					displayErrorMessage("Please key-in the data to write.");
					return;
				}

				if (textFieldText.getText().length() > length) {
					displayErrorMessage("Length does not match.");
					return;
				}

				// The text is encoded as US-ASCII, so the byte array has one byte per character
				// and may be shorter than length; both are passed to writeBinaryPage.
				page = textFieldText.getText().getBytes(characterSet);

				if (mifareUltralight.isPageNotUserData(pageNumber)) {
					displayErrorMessage("Read failed. Page Number is not a User Data Page.");
					return;
				}

				try {
					displayMessage("\nRead Binary");
					mifareUltralight.writeBinaryPage(pageNumber, page, length);
					// The text field is cleared only after a write that succeeded, so a failed
					// write keeps the text for another try.
					textFieldText.setText("");
					displayMessage("Write success");
					
				} catch (CardException e) {
					displayErrorMessage(PcscProvider.getScardErrorMessage(
							e) + "\nSession is still active. Please End the Session first.");
				} catch (Exception ex) {
					displayErrorMessage(ex.getMessage());
				}
			}
		});

		chckbxDefaultKey.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				JCheckBox checkBox = (JCheckBox) arg0.getSource();
				// Ticking fills in the fixed default key and unticking clears the field.
				setDefaultKey(checkBox.isSelected());
			}
		});
	}

	/**
	 * Returns the window to its startup state: log cleared, only Initialize enabled, reader list
	 * emptied, and every function panel disabled, with page and header fields cleared along the
	 * way.
	 */
	void resetControls() {
		textArea.setText("");

		btnInitialize.setEnabled(true);
		btnConnect.setEnabled(false);
		buttonReset.setEnabled(false);

		comboBoxReader.removeAllItems();
		comboBoxReader.setEnabled(false);

		setEnabled(panelCardProperty, false);
		enableAuthenticateFunction(false);
		enablePageFunctions(false);
		enableSecurityFunctions(false);

		displayMessage("Program Ready");

	}

	/**
	 * Enables or disables a component and, recursively, every descendant, so one call on a panel
	 * reaches all the buttons and fields inside it.
	 */
	void setEnabled(Component component, boolean _enable) {
		component.setEnabled(_enable);
		if (component instanceof Container) {
			Component[] child = ((Container) component).getComponents();
			for (int kid = 0; kid < child.length; kid++) {
				if (child[kid] == null)
					continue;

				setEnabled(child[kid], _enable);
			}
		}
	}

	void displayMessage(String message) {
		textArea.append(message + "\r\n");
	}

	/**
	 * The dialog is modal, so the message is logged only after the user dismisses it.
	 */
	void displayErrorMessage(String message) {
		JOptionPane.showMessageDialog(null, message, "Failed", JOptionPane.ERROR_MESSAGE);
		displayMessage(message);
	}

	/**
	 * Sent commands are logged with "<<" and responses with ">>", which keeps the two directions
	 * apart in the APDU log.
	 */
	@Override
	public void onSendCommand(ReaderEvent.TransmitApduEventArg args) {
		displayMessage("<< " + args.getAsString(true));
	}

	@Override
	public void onReceiveCommand(ReaderEvent.TransmitApduEventArg args) {
		displayMessage(">> " + args.getAsString(true));
	}

	/**
	 * Also clears the key and unticks the default-key box, so switching the panel never leaves a
	 * stale key behind.
	 */
	private void enableAuthenticateFunction(boolean value) {
		setEnabled(panelAuthentication, value);
		setDefaultKey(false);
	}

	/**
	 * Clears the page number, length and text fields each time, whether the panel is being enabled
	 * or disabled.
	 */
	private void enablePageFunctions(boolean value) {
		setEnabled(panelPage, value);
		textFieldPageNum.setText("");
		textFieldLength.setText("");
		textFieldText.setText("");
	}
	
	/**
	 * Start Session always takes the opposite state of the other four controls, so a session can
	 * only be started when none is open and only ended when one is.
	 */
	private void enableSession(boolean value) {
		btnStart.setEnabled(!value);
		textFieldKey.setEnabled(value);
		btnAuthenticate.setEnabled(value);
		btnEnd.setEnabled(value);
		chckbxDefaultKey.setEnabled(value);
	}

	/**
	 * Only the header fields are cleared here; the hex data field and the selected command are not
	 * touched.
	 */
	private void enableSecurityFunctions(boolean value) {
		setEnabled(panelSecurity, value);
		clearSecurityCommands();
	}

	private void clearSecurityCommands() {
		textFieldCLA.setText("");
		textFieldINS.setText("");
		textFieldP1.setText("");
		textFieldP2.setText("");
		textFieldLc.setText("");
		textFieldLe.setText("");
	}

	/**
	 * The default key is a fixed sixteen-byte value written as spaced hex pairs to fit the key
	 * mask. The checkbox is set here too, because End Session and enableAuthenticateFunction call
	 * this method directly.
	 */
	private void setDefaultKey(boolean value) {
		if (value) {
			textFieldKey.setText("42 52 45 41 4B 4D 45 49 46 59 4F 55 43 41 4E 21");
			
		} else {
			textFieldKey.setText("");
		}
		textFieldKey.requestFocus();
		chckbxDefaultKey.setSelected(value);
	}

	/**
	 * Byte 4 is shown as Lc for writes and as Le for reads, and the other field shows "00". For
	 * example, FF D6 00 02 04 displays CLA FF, INS D6, P1 00, P2 02, Lc 04, Le 00, and the hex
	 * field's mask is resized to four pairs.
	 */
	private void setTextBoxApduCommand(byte[] bytes, boolean editable) {
		textFieldCLA.setText(String.format("%02X", bytes[0]));
		textFieldINS.setText(String.format("%02X", bytes[1]));
		textFieldP1.setText(String.format("%02X", bytes[2]));
		textFieldP2.setText(String.format("%02X", bytes[3]));
		// The hex field is cleared on every selection, so data typed for one command never carries
		// over to another.
		textFieldHex.setText("");

		if (editable) {
			textFieldLc.setText(String.format("%02X", bytes[4]));
			textFieldLe.setText("00");
			textFieldHex.setEnabled(editable);
			setMaskedTextBoxDataSize(bytes[4]);
		} else {
			textFieldLe.setText(String.format("%02X", bytes[4]));
			textFieldLc.setText("00");
			textFieldHex.setEnabled(editable);
		}
	}

	/**
	 * Builds one "HH" per byte, separated by spaces, and trims the trailing space on the last
	 * pass. For size 4 the loop produces "HH HH HH HH " and the result is ">>HH HH HH HH"; for
	 * size 0 the loop does not run and the mask stays ">>".
	 */
	private void setMaskedTextBoxDataSize(int size) {
		String mask = ">>";
		for (int i = 0; i < size; i++) {
			mask += "HH ";
			if (i + 1 == size)
				mask = mask.substring(0, (mask.length() - 1));
		}
		try {
			MaskFormatter maskFormatter = new MaskFormatter(mask);
			maskFormatter.setPlaceholderCharacter('_');
			// A new formatter factory is installed so the field's mask matches the chosen
			// command's Lc.
			textFieldHex.setFormatterFactory(new DefaultFormatterFactory(maskFormatter));
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * The labels here must match the cases in the command list listener exactly. The basic card
	 * type gets four entries and the authenticating type gets thirteen; any other type leaves the
	 * list empty.
	 */
	private void createCommandList(String type) {
		comboBoxCommand.removeAllItems();
		switch (type) {
		case "Mifare Ultralight":
			comboBoxCommand.setModel(new DefaultComboBoxModel<Object>(
					new String[] { "Read Lock Bytes Page (02h)", "Write Lock Bytes Page (02h)",
									"Read OTP Page (03h)", "Write OTP Page (03h)" }));
			break;
		case "Mifare Ultralight C":
			comboBoxCommand.setModel(new DefaultComboBoxModel<Object>(
					new String[] { "Read Lock Bytes Page (02h)", "Write Lock Bytes Page (02h)",
						           "Read OTP Page (03h)", "Write OTP Page (03h)", "Read Lock Bytes Page (28h)",
						           "Write Lock Bytes Page (28h)", "Read Counter Page (29h)", "Write Counter Page (29h)",
						           "Read Authentication 0 Page (2Ah)", "Write Authentication 0 Page (2Ah)",
						           "Read Authentication 1 Page (2Bh)", "Write Authentication 1 Page (2Bh)", "Write 3DES Key Page (2Ch - 2Fh)" }));
			break;
		}
	}

	/**
	 * Fills each of the eight bytes from one draw of a new SecureRandom, cast to byte.
	 */
	private byte[] generateTerminalRandomNumber() {
		SecureRandom random = new SecureRandom();
		byte[] randomNumber = new byte[RANDOM_NUMBER_LENGTH];
		for (int i = 0; i < RANDOM_NUMBER_LENGTH; i++) {
			randomNumber[i] = (byte) random.nextInt(255);
		}

		return randomNumber;
	}

	/**
	 * Rotates eight bytes right by one. For example, 01 02 03 04 05 06 07 08 becomes 08 01 02 03
	 * 04 05 06 07, undoing shiftCardRandomNumber.
	 */
	private byte[] extractTerminalRandomNumber(byte[] inputData) {
		byte[] randomNumber = new byte[RANDOM_NUMBER_LENGTH];
		int i = 1, j = 0;
		while (i < RANDOM_NUMBER_LENGTH) {
			randomNumber[i] = inputData[j];
			i++;
			j++;
		}
		randomNumber[0] = inputData[RANDOM_NUMBER_LENGTH - 1];

		return randomNumber;
	}

	// returns the reverse of the given byte array
	public byte[] reverseKey(byte[] bytes) {
		for (int i = 0, j = bytes.length - 1; j > i; i++, j--) {
			byte tmp = bytes[j];
			bytes[j] = bytes[i];
			bytes[i] = tmp;
		}

		return bytes;
	}

	/**
	 * Rotates eight bytes left by one. For example, 01 02 03 04 05 06 07 08 becomes 02 03 04 05 06
	 * 07 08 01; only the first eight input bytes are read.
	 */
	private byte[] shiftCardRandomNumber(byte[] inputData) {
		byte[] randomNumber = new byte[RANDOM_NUMBER_LENGTH];
		int i = 0, j = 1;
		while (i < RANDOM_NUMBER_LENGTH - 1) {
			randomNumber[i] = inputData[j];
			i++;
			j++;
		}
		randomNumber[RANDOM_NUMBER_LENGTH - 1] = inputData[0];

		return randomNumber;
	}

	// byte[] key is a combination KEY A + KEY B
	// returns the extracted re-arranged KEY A + KEY B
	public byte[] reformat3DesKey(byte[] key) {
		byte[] byte0 = new byte[FOUR_BYTES];
		byte[] byte1 = new byte[FOUR_BYTES];
		byte[] byte2 = new byte[FOUR_BYTES];
		byte[] byte3 = new byte[FOUR_BYTES];
		byte[] reformattedKey = new byte[SIXTEEN_BYTES];

		System.arraycopy(key, 0, byte0, 0, FOUR_BYTES);
		System.arraycopy(key, FOUR_BYTES, byte1, 0, FOUR_BYTES);
		System.arraycopy(key, FOUR_BYTES * 2, byte2, 0, FOUR_BYTES);
		System.arraycopy(key, FOUR_BYTES * 3, byte3, 0, FOUR_BYTES);

		byte0 = reverseKey(byte0);
		byte1 = reverseKey(byte1);
		byte2 = reverseKey(byte2);
		byte3 = reverseKey(byte3);

		System.arraycopy(byte0, 0, reformattedKey, FOUR_BYTES, FOUR_BYTES);
		System.arraycopy(byte1, 0, reformattedKey, 0, FOUR_BYTES);
		System.arraycopy(byte2, 0, reformattedKey, FOUR_BYTES * 3, FOUR_BYTES);
		System.arraycopy(byte3, 0, reformattedKey, FOUR_BYTES * 2, FOUR_BYTES);

		return reformattedKey;
	}
}
