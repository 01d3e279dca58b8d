/*
 * Adds nothing to the contact form and passes the listener straight to it.
 */
package unnamed;

import dorsatro.ui.Dorsatro;

public final class NewContactForm extends ContactForm {
    public NewContactForm(Dorsatro parent) {
        super(parent);
    }
}
