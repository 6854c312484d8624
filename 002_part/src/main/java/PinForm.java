import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * The PIN form.
 */
public final class PinForm extends Form implements CommandListener
{
    /**
     * The text field which holds the PIN.
     */
    private TextField pinField;

    /**
     * The OK command.
     */
    private Command okCommand = new Command("OK", Command.OK, 1);

    /**
     * The cancel command.
     */
    private Command cancelCommand = new Command("Abbrechen", Command.CANCEL, 1);

    /**
     * The change Pin command.
     */
    private Command changePinCommand = new Command("Zugangs-Pin ändern", Command.SCREEN, 2);

    /**
     * The forgotten Pin command.
     */
    private Command forgotPinCommand = new Command("Zugangs-Pin vergessen", Command.SCREEN, 2);

    /**
     * The command listener.
     */
    private TvPlayer listener;

    /**
     * Initializes a new instance.
     *
     * @param listener the command listener
     * @param topInfo  the top information text
     * @param bottomInfo the bottom information text
     */
    public PinForm(TvPlayer listener, String topInfo, String bottomInfo)
    {
        // base constructor
        super("Zugangs-Pin");
        this.listener = listener;
        // Masked input with at most 10 characters.
        pinField = new TextField("ein:", "", 10, TextField.PASSWORD);
        addCommand(okCommand);
        addCommand(cancelCommand);
        addCommand(changePinCommand);
        addCommand(forgotPinCommand);
        append(new StringItem(null, topInfo));
        append(pinField);
        append(new StringItem(null, bottomInfo));
        setCommandListener(this);
    }

    /**
     * Get the Pin.
     *
     * @return the Pin
     */
    public final String getPin()
    {
        return pinField.getString();
    }

    /**
     * Handles user input.
     *
     * @param command   the command action
     * @param key       the current Displayable object
     */
    public final void commandAction(Command command, Displayable key)
    {
        // Commands from any other screen are ignored.
        if(key == this)
        {
            if(command == okCommand)
            {
                // OK only resumes the listener; the PIN is read by it through getPin.
                listener.resume();
            }
            else if(command == cancelCommand)
            {
                listener.suspend();
            }
            else if(command == changePinCommand)
            {
                listener.openSelfcareFallback();
            }
            else if(command == forgotPinCommand)
            {
                listener.openSelfcareDefault();
            }
        }
    }
}
