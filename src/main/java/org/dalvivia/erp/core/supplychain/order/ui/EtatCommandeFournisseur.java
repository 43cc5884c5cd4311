package org.dalvivia.erp.core.supplychain.order.ui;

/**
 * The states of a supplier order, stored in COMMANDE.ETAT_COMMANDE.
 */
public enum EtatCommandeFournisseur {
    /** Ordered, goods not received yet. */
    EN_ATTENTE(1),
    /** All the goods were received. */
    RECEPTIONNEE(2),
    /** Some goods were received, others are still expected. */
    RECEPTION_PARTIELLE(3),
    /** Cancelled, nothing more will be received. */
    ANNULEE(4);

    /**
     * The id is the value stored in COMMANDE.ETAT_COMMANDE, not the ordinal. Changing it changes
     * the meaning of the stored rows.
     */
    private final int id;

    private EtatCommandeFournisseur(final int id) {
        this.id = id;
    }

    public final int getId() {
        return this.id;
    }
}
