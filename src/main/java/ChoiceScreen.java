/*
 * Builds a form whose contents depend on the mode passed in, and turns its commands into calls on
 * the owning canvas. Modes 1 and 2 collect a user name and password for login or registration,
 * mode 3 a chat line, mode 5 a nick for a bill request and mode 6 a user name, while 7 and 8 only
 * show text. The constructor reads the owner's stored values and the shared session status;
 * commandAction checks the entries, stores them on the owner and calls the matching owner method.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class ChoiceScreen extends Form
        implements CommandListener {

	private final CatapultCanvas owner;
	/**
	 * Set once in the constructor; commandAction switches on the same value, so both switches must
	 * keep the same case numbers.
	 */
	private int mode;
	/**
	 * Holds the user name in modes 1, 2 and 6, the chat text in mode 3 and the nick in mode 5;
	 * null in modes 7 and 8.
	 */
	private TextField nameField;
	private TextField passwordField;
	private ChoiceGroup optionGroup;

	private Command okCommand = null;
	/**
	 * Created when the fields are initialized, so every mode that adds it shares the one instance
	 * that commandAction compares against.
	 */
	private Command backCommand = new Command(Localization.getInstance().getString("SOFT2"), Command.BACK, 2);

	public ChoiceScreen(CatapultCanvas owner, String title, int mode) {

		super(title);
		this.owner = owner;
		this.mode = mode;
		switch (this.mode) {
			case 1: //Logeing
				// The stored password is used only when a user name is stored too. With a maximum
				// size of 10, a stored value longer than 10 characters makes the TextField
				// constructor throw IllegalArgumentException.
				if (owner.userName != null) {
					nameField = new TextField(Localization.getInstance().getString("USER"), owner.userName, 10, TextField.ANY);
					passwordField = new TextField(Localization.getInstance().getString("PASS"), owner.password, 10, TextField.PASSWORD);
				} else {
					nameField = new TextField(Localization.getInstance().getString("USER"), null, 10, TextField.ANY);
					passwordField = new TextField(Localization.getInstance().getString("PASS"), null, 10, TextField.PASSWORD);
				}

				// CatapultCanvas.sessionStatus selects which hint is shown above the fields.
				if (CatapultCanvas.sessionStatus == 0x77) {//119
					append(Localization.getInstance().getString("ILLIGALUSERNAME"));
				} else if (CatapultCanvas.sessionStatus == 0x78) {//120
					append(Localization.getInstance().getString("ILLIGALPW"));
				} else {
					append(Localization.getInstance().getString("PLSLOG"));
				}

				append(nameField);
				append(passwordField);

				optionGroup = new ChoiceGroup(Localization.getInstance().getString("OPT4"), ChoiceGroup.EXCLUSIVE, new String[]{
					Localization.getInstance().getString("YES"), Localization.getInstance().getString("NO")}, null);
				// Index 0 is YES, matching the check in commandAction, so pressing OK without
				// touching the choice keeps the sound setting.
				if (owner.isSoundEnabled()) {
					optionGroup.setSelectedIndex(0, true);
				} else {
					optionGroup.setSelectedIndex(1, true);
				}
				append(optionGroup);

				okCommand = new Command(Localization.getInstance().getString("OK"), Command.OK, 1);
				addCommand(okCommand);
				addCommand(backCommand);
				break;
			case 2: //Register
				// Unlike mode 1, the stored values are used as they are; a null user name gives an
				// empty field.
				nameField = new TextField(Localization.getInstance().getString("USER"), owner.userName, 10, TextField.ANY);
				passwordField = new TextField(Localization.getInstance().getString("PASS"), owner.password, 10, TextField.PASSWORD);
				if (CatapultCanvas.sessionStatus == 0x78) {//120
					append(Localization.getInstance().getString("ILLIGALPW"));
				} else if (CatapultCanvas.sessionStatus == 0x77) {//119
					append(Localization.getInstance().getString("ILLIGALUSERNAME"));
				}
				append(Localization.getInstance().getString("NOTREG"));
				append(nameField);
				append(passwordField);

				okCommand = new Command(Localization.getInstance().getString("REG"), Command.OK, 1);
				addCommand(okCommand);
				addCommand(backCommand);
				break;
			case 3: //Senden
				nameField = new TextField(Localization.getInstance().getString("CHATTEXT"), null, 80, TextField.ANY);
				append(nameField);

				okCommand = new Command(Localization.getInstance().getString("OK"), Command.OK, 1);
				addCommand(okCommand);
				addCommand(backCommand);
				break;
			case 5: //Bill
				nameField = new TextField(null, null, 10, TextField.ANY);

				append(Localization.getInstance().getString("ENTERNICK"));
				append(nameField);
				okCommand = new Command(Localization.getInstance().getString("OK"), Command.OK, 1);
				addCommand(okCommand);
				addCommand(backCommand);
				break;
			case 6:
				nameField = new TextField(null, owner.userName, 10, TextField.ANY);

				append(Localization.getInstance().getString("USER"));
				append(nameField);
				okCommand = new Command(Localization.getInstance().getString("OK"), Command.OK, 1);
				// Only OK is added, and backCommand is private, so the back branch of
				// commandAction is never reached from this mode.
				addCommand(okCommand);	
	
				break;
			case 7: //Mitteilung
				String text = "";
				if (owner.userName != null) {
					text = Localization.getInstance().getString("USER") + ":\n" + owner.userName + "\n\n";
				}
				text += Localization.getInstance().getString("STANDBY");
				// The replacement covers the whole text, including the user name, so a name "a*b"
				// shows as "a b".
				text = text.replace('*', ' ');
				append(text);
				break;
			case 8: //Mitteilung
				text = Localization.getInstance().getString("STANDBY2");
				text = text.replace('*', ' ');

				append(text);
				break;
		}
                setCommandListener(this); //Listener setzen
	}

	/**
	 * Handle the menu note
	 * @param command Command
	 * @param displayable Displayable
	 */
	public final void commandAction(Command command, Displayable displayable) {
		// Any command other than the back command counts as a confirmation.
		if (command != backCommand) {
			switch (mode) {
				case 1: //Logeing
					// If the name or password is empty, nothing is stored and no result is
					// reported, so the form stays open.
					if (nameField.getString().length() > 0 && passwordField.getString().length() > 0) {
						owner.setSoundEnabled(optionGroup.getSelectedIndex() == 0);
						owner.userName = nameField.getString();
						owner.password = passwordField.getString();
						owner.login();
					}
					break;
				case 2: //Register
					if (nameField.getString().length() > 0 && passwordField.getString().length() > 0) {
						owner.userName = nameField.getString();
						owner.password = passwordField.getString();
						owner.register();
					}
					break;
				case 3: //Senden
					// The test uses the untrimmed text, so a line of only spaces is still sent, as
					// an empty string after trim. The screen result is reported in either case.
					if (nameField.getString().length() > 0) {
						owner.sendChatMessage(nameField.getString().trim());
					}
					owner.onScreenResult(3);
					break;
				case 5: //Bill
					if (nameField.getString().length() > 0) {
						// Unlike mode 3, onScreenResult is not called, even for an empty nick.
						owner.requestBill(nameField.getString().trim());
					}
					break;
				case 6:
					// An empty entry keeps the owner's previous user name.
					if(nameField.getString().length() > 0) {
						owner.userName =  nameField.getString();
					}
					owner.onScreenResult(6);
					break;
			}
		} else {
			// Back reports the current mode without storing any field values.
			owner.onScreenResult(mode);
		}
	}
}
