/*
 * Holds id, nom, prenom and email of a user as plain bean fields; id, nom and prenom have a getter
 * and a setter, email only a setter.
 */
package org.dalvivia.erp.core.edm.scripting;

/**
 * A user of the ERP as the storage server lists it.
 */
public class UserDB {

    /**
     * Stays 0 until setId is called.
     */
    private int id;
    private String nom;
    private String prenom;
    private String email;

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

    public String getPrenom() {
        return this.prenom;
    }

    public void setPrenom(String prenom) {
        this.prenom = prenom;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
