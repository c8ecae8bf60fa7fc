package wrapper;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

/**
 * Makes the LCDUI forms of the text-entry pages.
 */
public class FormFactory {

    private UiStateController controller;

    public FormFactory(String[] model, UiStateController controller,
            Display display) {
        this.controller = controller;
    }

    /** @return an empty form with the title, its commands going to the controller */
    public Form createForm(String title) {
        Form form = new Form(title);
        form.setCommandListener(controller);
        return form;
    }
}
