/*
 * Drives a modal message dialog that shares one scroll panel and one two-label command bar. Each
 * show method fills the panel, sets both labels and records a numeric state: 1 mandatory update, 2
 * optional update, 3 message, 4 yes/no, 5 confirm-cancel, 6 close, 7 success, 8 order. confirm and
 * cancel then act according to that state. A show method has to run first: while state is still 0,
 * neither confirm nor cancel does anything.
 */
import javax.microedition.io.ConnectionNotFoundException;

public final class DialogController {
    private Navigator navigator;
    private MobileTVClient client;
    private CommandBar buttons;
    private ScrollPanel messageBox;
    /**
     * Mode set by the most recent show call and read only by confirm and cancel.
     */
    private int state;
    /**
     * Written only by showUpdate, so in other states it keeps whatever value it had before.
     */
    private String url;

    public DialogController(MobileTVClient client, Navigator navigator, ScrollPanel messageBox, CommandBar buttons) {
        this.client = client;
        this.navigator = navigator;
        this.messageBox = messageBox;
        this.buttons = buttons;
    }
    /**
     * Mandatory updates take state 1, where cancel exits the application. Optional updates take
     * state 2, where cancel only navigates back. In both states confirm opens url.
     */
    public final void showUpdate(boolean isMandatory, String message, String url) {

        state = isMandatory ? 1 : 2;

        messageBox.setContent(message);
        messageBox.centered = true;
        buttons.setLeftLabel("Update");
        if (isMandatory) {
            buttons.setRightLabel("Schliessen");
        } else {
            buttons.setRightLabel("Abbrechen");
        }
        this.url = url;
    }
    public final void showSuccess(String message) {
        messageBox.setContent(message);
        messageBox.centered = true;
        // The left label is cleared, so in state 7 confirm matches no case and only cancel acts,
        // by going back.
        buttons.setRightLabel("Ok");
        buttons.setLeftLabel("");
        state = 7;
    }
    public final void showClose(String message) {
        messageBox.setContent(message);
        messageBox.centered = true;
        buttons.setRightLabel("Schliessen");
        buttons.setLeftLabel("");
        // State 6 is the one non-update state in which cancel exits the application instead of
        // returning.
        state = 6;
    }
    public final void showMessage(String message, boolean centered) {
        state = 3;
        messageBox.setContent(message);
        messageBox.centered = centered;
        buttons.setLeftLabel("");
        buttons.setRightLabel("OK");
    }
    public final void showConfirmCancel(String message) {
        state = 5;
        messageBox.setContent(message);
        messageBox.centered = true;
        buttons.setLeftLabel("");
        buttons.setRightLabel("Abbrechen");
    }
    public final void showYesNo(String message) {
        state = 4;
        messageBox.setContent(message);
        messageBox.centered = true;
        buttons.setLeftLabel("JA");
        buttons.setRightLabel("NEIN");
    }
    public final void showOrder(String message, boolean centered) {
        state = 8;
        messageBox.setContent(message);
        messageBox.centered = centered;
        buttons.setLeftLabel("Bestellen");
        buttons.setRightLabel("Abbrechen");
    }
    /**
     * States 3, 5, 6 and 7 match no case here, so confirm does nothing in them. In state 8 the
     * dialog is left before the fixed URL is handed to the platform.
     */
    public final void confirm() {
        switch (state) {
            case 1:
                // application update
                openUrl(url);
                break;
            case 2:
                openUrl(url);
                break;
            case 4:
                client.exitApp();
                break;
            case 8:
                navigator.back();
                openUrl("http://live.tvportal.example/cae/avs/selfcare.do?ptv=true");
                break;
        }
    }
    /**
     * Every state except 1 and 6 navigates back. States 3, 4, 5, 7 and 8 also call releaseLeft,
     * but state 2 does not.
     */
    public final void cancel() {
        switch (state) {
            case 1:
                client.exitApp();
                break;
            case 2:
                navigator.back();
                break;
            case 3:
                navigator.back();
                buttons.releaseLeft();
                break;
            case 4:
                navigator.back();
                buttons.releaseLeft();
                break;
            case 5:
                navigator.back();
                buttons.releaseLeft();
                break;
            case 6:
                client.exitApp();
                break;
            case 7:
                navigator.back();
                buttons.releaseLeft();
                break;
            case 8:
                navigator.back();
                buttons.releaseLeft();
                break;
        }
    }
    /**
     * platformRequest passes the URL to the device. A ConnectionNotFoundException is caught here,
     * so callers cannot tell whether the request succeeded.
     */
    private void openUrl(String url) {
        try {
            client.platformRequest(url);
        } catch (ConnectionNotFoundException e) {
        }
    }
}
