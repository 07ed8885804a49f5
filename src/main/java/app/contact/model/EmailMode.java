/*
 * Holds a mode string paired with an email address; two instances are equal when both strings
 * match, and toString renders both as text.
 */
package app.contact.model;

public class EmailMode {

    public String mode;
    public String email;

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof EmailMode)) {
            return false;
        } else if (o == this) {
            return true;
        }
        EmailMode emailMode = (EmailMode) o;
        // Calls equals on the argument's own fields, so its mode and email must be non-null here.
        return emailMode.mode.equals(this.mode) && emailMode.email.equals(this.email);
    }

    @Override
    public String toString() {
        return String.format("mode(%s) email(%s)", (Object) this.mode, (Object) this.email);
    }
}
