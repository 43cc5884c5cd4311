/*
 * Three levels of user interaction, each a pair of enabled and editable flags, plus code that
 * applies a level to a UI object and reads it back. InteractionComponent implementations handle
 * the level themselves. Other AWT components are mapped through their enabled and editable state.
 * Two levels combine by and-ing both flags.
 */
package org.dordanex.ui.component;

import java.awt.Component;
import java.awt.TextComponent;

import javax.swing.text.JTextComponent;

public enum InteractionMode {

    DISABLED(false,false),
    READ_ONLY(true,false),
    READ_WRITE(true,true);


    private final boolean enabled;
    private final boolean editable;

    InteractionMode(boolean enabled, boolean editable) {
        this.enabled = enabled;
        this.editable=editable;
    }


    public final boolean isEnabled() {
        return enabled;
    }

    public final boolean isEditable() {
        return editable;
    }






    /**
     * Returns the same object for chaining. An object that is neither an InteractionComponent nor
     * an AWT Component is rejected with IllegalArgumentException.
     */
    public final <T> T applyTo(T ui) {
        if (ui instanceof InteractionComponent) {
            ((InteractionComponent) ui).setInteractionMode(this);
        } else if (ui instanceof Component) {
            applyToAWT((Component) ui);
        } else {
            throw new IllegalArgumentException("Unsupported class : "+ui);
        }
        return ui;
    }


    /**
     * This overload is chosen when the static type is Component, so every argument reaches either
     * setInteractionMode or the AWT mapping.
     */
    public final Component applyTo(Component comp) {
        if (comp instanceof InteractionComponent) {
            ((InteractionComponent) comp).setInteractionMode(this);
        } else {
            applyToAWT(comp);
        }
        return comp;
    }



    /**
     * Text components receive both flags. Other components can only be switched on or off, so
     * READ_ONLY disables them just as DISABLED does.
     */
    private final Component applyToAWT(Component comp) {
        if (comp instanceof JTextComponent) {
            comp.setEnabled(isEnabled());
            ((JTextComponent) comp).setEditable(isEditable());
        } else if (comp instanceof TextComponent) {
            comp.setEnabled(isEnabled());
            ((TextComponent) comp).setEditable(isEditable());
        } else {
            // non-text components have no read-only state: enabled only when editable
            comp.setEnabled(isEditable());
        }
        return comp;
    }

    /**
     * Keeps the lower of the two levels. READ_WRITE.and(READ_ONLY) gives enabled true and editable
     * false, so READ_ONLY. Any pairing with DISABLED yields DISABLED.
     */
    public final InteractionMode and(InteractionMode m) {
        return from(isEnabled()&&m.isEnabled(),isEditable()&&m.isEditable());
    }

    /**
     * Asks an InteractionComponent directly and derives the level from AWT state otherwise. Any
     * other object is rejected with IllegalArgumentException.
     */
    public static InteractionMode from(Object ui) {
        if (ui instanceof InteractionComponent) {
            return ((InteractionComponent) ui).getInteractionMode();
        }else if (ui instanceof Component) {
            return fromAWT((Component) ui);
        } else {
            throw new IllegalArgumentException("Unsupported class : "+ui);
        }
    }

    public static InteractionMode from(Component comp) {
        if (comp instanceof InteractionComponent) {
            return ((InteractionComponent) comp).getInteractionMode();
        }else{
            return fromAWT(comp);
        }
    }

    /**
     * A disabled text component reads as DISABLED whatever its editable flag. An enabled one maps
     * to READ_ONLY or READ_WRITE.
     */
    private static InteractionMode fromAWT(Component comp) {

        boolean enabled=comp.isEnabled();
        if (comp instanceof TextComponent|| comp instanceof JTextComponent) {
            if (!enabled) {
                return InteractionMode.DISABLED;
            }else{
                boolean editable;
                if (comp instanceof TextComponent) {
                    editable = ((TextComponent)comp).isEditable();
                } else {
                    editable = ((JTextComponent)comp).isEditable();
                }


                return from(enabled,editable);
            }
        }else{
            // Non-text components have no editable flag, so enabled reads as READ_WRITE. READ_ONLY
            // applied to a button disables it, so the button then reads back as DISABLED.
            return from(enabled);
        }

    }

    public static InteractionMode from(boolean enabled) {
        return from(enabled,true);
    }

    /**
     * Enabled takes precedence: from(false, true) is DISABLED, because no level is editable while
     * disabled.
     */
    public static InteractionMode from(boolean enabled,boolean editable) {
        return !enabled?DISABLED:(editable?READ_WRITE:READ_ONLY);
    }



    /**
     * applyTo and from call these methods instead of setting or reading the component's enabled
     * and editable state.
     */
    public interface InteractionComponent {
        void setInteractionMode(InteractionMode iMode);
        InteractionMode getInteractionMode();

    }


}
