/*
 * Wraps an incoming AuthRequest as an Auth with fixed content. The constructor copies the ids,
 * subject and message. It turns the choices, attribute list and extras into unmodifiable lists of
 * SDK objects. It then derives answered, requiresDualAnswer and fallbackState from the request's
 * status. Every button shares one ButtonSelectionHandler, so choosing any button records it in
 * selectedButton and clears the selected flag on the others.
 */
package com.fensatia.sdk.internal;

import com.fensatia.sdk.Auth;
import com.fensatia.sdk.Button;
import com.fensatia.sdk.NameValue;
import com.fensatia.sdk.TextBox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AuthImpl implements Auth {
     AuthContext context;

    /**
     * The session in which this auth was created.
     */
     final ConnectionFlow session;

     final String transactionId;

    private final String authId;
    private final String title;
    private final String text;

    final String ownerName;

    /**
     * Immutable list of the {@link Button}s.
     */
    private final List<Button> buttons;

     boolean answered;

    public Branding branding;

    /**
     * The {@link NameValue}s that need to be displayed.
     */
    private final List<NameValue> nameValues;

    private final List<TextBox> textBoxes;

    /**
     * Holds the last button passed to ButtonSelectionHandler.selectButton.
     */
    AuthButton selectedButton;

    /**
     * Set by the constructor only when the status flags are present and every dual-answer check
     * passes.
     */
    public  boolean requiresDualAnswer;

     AppMultifactorImpl fallbackState;

    AuthImpl(AuthRequest request, ConnectionFlow session) {
        this.session = session;
        this.transactionId = request.signature;
        this.authId = request.requestId;
        this.title = request.details.subject;
        this.text = request.details.message;

        this.ownerName = request.details.transactionId;

        List<Button> modifiedButtonList = new ArrayList<Button>();
        // A single handler instance is given to every AuthButton, so a selection on any button can
        // reach and clear its siblings.
        ButtonSelectionHandler buttonSelectedObserver = new ButtonSelectionHandler();

        for (Choice button : request.details.choices) {
            modifiedButtonList.add(new AuthButton(button, buttonSelectedObserver));
        }

        this.buttons = Collections.unmodifiableList(modifiedButtonList);

        List<TextBox> modifiedTextBoxList = new ArrayList<TextBox>();

        for (TextBoxData textBox : request.details.attributeList) {
            modifiedTextBoxList.add(new TextBoxImpl(textBox));
        }

        this.textBoxes = Collections.unmodifiableList(modifiedTextBoxList);

        List<NameValue> modifiedNameValuesList = new ArrayList<NameValue>();

        for (NameValueSource nameValue : request.details.extras) {
            modifiedNameValuesList.add(new NameValueImpl(nameValue));
        }

        this.nameValues = Collections.unmodifiableList(modifiedNameValuesList);

        // With a null status, answered and requiresDualAnswer keep their default false and
        // fallbackState stays null.
        if (request.details.status != null) {
            // flags nested inside the branding options
            if (request.details.status.flags != null) {
                SecurityPolicy.Flags flags = request.details.status.flags;

                // Any request that carries status flags is marked answered, whether or not the
                // dual-answer checks below succeed.
                this.answered = true;

                // only a plain auth with exactly two buttons without capabilities qualifies
                boolean shouldOverrideWithDualSigner = flags.enabled && (title.length() == 0 && text.length() < 256 && nameValues.size() == 0 && textBoxes.size() == 0 && (buttons.size() == 2)) && !((AuthButton) buttons.get(0)).hasCapabilities && !((AuthButton) buttons.get(1)).hasCapabilities;
                // For example, flags enabled, title "", text "Approve login?", no name values or
                // text boxes, and two buttons without capabilities pass this test. A text of 256
                // characters or a third button fails it.
                if (shouldOverrideWithDualSigner) {
                    boolean positiveNegativeButtons = buttons.get(0).getRole().equals("positive") && buttons.get(1).getRole().equals("negative");
                    boolean negativePositiveButtons = buttons.get(0).getRole().equals("negative") && buttons.get(1).getRole().equals("positive");

                    // The roles must be exactly one "positive" and one "negative", in either
                    // order. Two "positive" buttons leave requiresDualAnswer false even after the
                    // earlier checks pass.
                    this.requiresDualAnswer = positiveNegativeButtons || negativePositiveButtons;
                }
            }

            // Built independently of the flags, pairing this auth's id with the attribute's value.
            if (request.details.status.attribute != null)
                this.fallbackState = new AppMultifactorImpl(this.authId, request.details.status.attribute.value);
        }
    }

    @Override
    public String getId() {
        return authId;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public List<NameValue> getNameValues() {
        return nameValues;
    }

    @Override
    public List<Button> getButtons() {
        return buttons;
    }

    @Override
    public List<TextBox> getTextBoxes() {
        return textBoxes;
    }

    @Override
    public String toString() {
        // Leaves out transactionId, ownerName and any selection state.
        return "Auth{" +
                "id='" + authId + '\'' +
                ", title='" + title + '\'' +
                ", text='" + text + '\'' +
                ", nameValues=" + nameValues +
                ", buttons=" + buttons +
                ", textBoxes=" + textBoxes +
                '}';
    }

    /**
     * <p>Records the selected {@link AuthButton} and clears the selection flag of all other buttons.</p>
     */
    final class ButtonSelectionHandler implements ButtonSelectionListener {
        @Override
        public void selectButton(Button selectedButton) {
            // Buttons are compared by identity, so the passed instance keeps its flag while every
            // other one is cleared. The cast relies on the constructor having filled buttons only
            // with AuthButtons.
            for (Button button : buttons) {
                if (button != selectedButton) {
                    ((AuthButton) button).selected = false;
                }
            }

            AuthImpl.this.selectedButton = (AuthButton) selectedButton;
        }
    }
}
