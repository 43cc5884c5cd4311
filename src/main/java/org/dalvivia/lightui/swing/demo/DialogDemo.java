/*
 * Shows a main frame with two buttons, then opens an ERROR-type dialog over it that offers the
 * options "2" and "3" and asks a question written in formatted HTML. The main thread then calls
 * waitAndClose(10L) on that first dialog, prints the int it returns, and destroys the dialog. Each
 * click on the first button opens another dialog owned by f1 with the same text object and a
 * numbered title. Each click on the second button opens one with long plain multi-paragraph text.
 */
package org.dalvivia.lightui.swing.demo;

import java.util.Arrays;

import org.dalvivia.lightui.FormattedTextBuilder;
import org.dalvivia.lightui.LightUIButton;
import org.dalvivia.lightui.LightUIDialogFrame;
import org.dalvivia.lightui.LightUIFrame;
import org.dalvivia.lightui.LightUIPanel;
import org.dalvivia.lightui.LightUIText;
import org.dalvivia.lightui.UIContext;
import org.dalvivia.lightui.listener.ActionEvent;
import org.dalvivia.lightui.listener.ActionListener;
import org.dalvivia.lightui.swing.SwingUIContext;

public class DialogDemo {

    public static void main(String[] args) {
        SwingUIContext context = new SwingUIContext();
        context.setupFlat();
        LightUIFrame f1 = new LightUIFrame("Main frame");
        f1.setMinHeight(290);
        f1.setMinWidth(290);

        LightUIPanel p1 = new LightUIPanel();
        p1.setPaddingLeft(10);

        LightUIButton b1 = new LightUIButton("New LightUIDialogFrame");
        p1.addNewLine(b1);

        LightUIButton b2 = new LightUIButton("New Big Frame");
        p1.addNewLine(b2);

        f1.setContentPanel(p1);

        context.showFrame(f1);

        LightUIText htmlText = new LightUIText("");
        // FormattedTextBuilder.parse reads the fragment, so the <i> and <br> tags become
        // formatting. This same LightUIText instance is passed to the first dialog and to every
        // dialog made by b1.
        htmlText.setFormattedText(FormattedTextBuilder.parse("Can you solve <i>this</i> in less than 10 seconds ?<br>1 + 1 = ?").build());

        // The arguments are the owner frame f1, the content, the string "Hello", the option type,
        // the message type ERROR and the labels of the two options.
        final LightUIDialogFrame f = new LightUIDialogFrame(f1, //
                htmlText, //
                "Hello", //
                LightUIDialogFrame.OptionType.DEFAULT, //
                UIContext.MessageType.ERROR, Arrays.asList("2", "3"));

        f.setTitle("Hello");
        context.showFrame(f);

        // The listeners are attached only after the first dialog is shown, and the main thread
        // then goes on to the wait below.
        b1.addActionListener(new ActionListener() {
            // c is a field of this one listener instance, so the count persists across clicks: the
            // first dialog is titled "LightUIDialogFrame 1", the next "LightUIDialogFrame 2".
            int c = 1;

            @Override
            public void actionPerformed(ActionEvent evt) {

                // This local f hides the outer f. Dialogs made here are not waited on or destroyed
                // in this code.
                LightUIDialogFrame f = new LightUIDialogFrame(f1, //
                        htmlText, //
                        "Hello", //
                        LightUIDialogFrame.OptionType.DEFAULT, //
                        UIContext.MessageType.ERROR, Arrays.asList("2", "3"));
                f.setTitle("LightUIDialogFrame " + c);
                c++;
                context.showFrame(f);
            }
        });

        b2.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                String msg = "At vero eos et accusamus et iusto odio dignissimos ducimus qui blanditiis praesentium voluptatum deleniti atque corrupti quos dolores et.\n"
                        + "Quas molestias excepturi sint occaecati cupiditate non provident, similique sunt in culpa qui officia deserunt mollitia animi, id est laborum et dolorum fuga. Et harum quidem rerum facilis est et expedita distinctio.\n Nam libero tempore, cum soluta nobis est eligendi optio cumque nihil impedit quo minus id quod maxime placeat facere possimus, omnis voluptas assumenda est, omnis dolor repellendus. \n"
                        + "Temporibus autem quibusdam et aut officiis debitis aut rerum necessitatibus saepe eveniet ut et voluptates repudiandae sint et molestiae non recusandae.\n"
                        + "Itaque earum rerum hic tenetur a sapiente delectus, ut aut reiciendis voluptatibus maiores alias consequatur aut perferendis doloribus asperiores repellat.";

                LightUIDialogFrame f = new LightUIDialogFrame(f1, //
                        new LightUIText(msg), //
                        "Hello", //
                        LightUIDialogFrame.OptionType.DEFAULT, //
                        UIContext.MessageType.ERROR, Arrays.asList("2", "3"));
                f.setTitle("New Big Frame");
                context.showFrame(f);
            }
        });

        System.out.println("DialogDemo.main() wait for user");
        // The result is taken only from the first dialog f, not from any opened by the buttons,
        // and destroy runs only after waitAndClose returns.
        int r = f.waitAndClose(10L);
        System.out.println("DialogDemo.main() result : " + r);
        f.destroy();

    }
}
