/*
 * Holds id, nom, email and siret of a supplier as plain bean fields; id and nom have a getter and
 * a setter, email and siret only a setter.
 */
package org.dalvivia.erp.core.edm.scripting;

/**
 * A supplier of a company as the storage server lists it.
 */
public class SupplierDB {

    /**
     * Stays 0 until setId is called.
     */
    private int id;
    private String nom;
    private String email;
    private String siret;

    public int getId() {
        return this.id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getNom() {
        return this.nom;
    }

    public void setNom(String nom) {
        this.nom = nom;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setSIRET(String siret) {
        this.siret = siret;
    }
}
