INSERT INTO "FOURNISSEUR" ("NOM") VALUES ('Bois et Co'), ('Metal SA');
INSERT INTO "UNITE_VENTE" ("NOM", "A_LA_PIECE") VALUES ('piece', true), ('kg', false);
INSERT INTO "ARTICLE_DECLINAISON_COULEUR" ("NOM") VALUES ('Rouge');
INSERT INTO "ARTICLE_DECLINAISON_TAILLE" ("NOM") VALUES ('XL');
INSERT INTO "ARTICLE" ("CODE", "NOM", "CODE_BARRE", "SKU", "OBSOLETE", "DLC_REQUIS", "NUMERO_LOT_REQUIS", "ID_ARTICLE_DECLINAISON_COULEUR", "ID_ARTICLE_DECLINAISON_TAILLE") VALUES
 ('VIS-4', 'Vis 4mm', '3760001', 'SKU-VIS4', false, true, false, 1, NULL),
 ('PLANCHE', 'Planche chene', '3760002', 'SKU-PL', false, false, true, NULL, 1),
 ('KIT', 'Kit etagere', '3760003', 'SKU-KIT', false, false, false, NULL, NULL),
 ('OLD', 'Ancien', '3760004', 'SKU-OLD', true, false, false, NULL, NULL);
INSERT INTO "ARTICLE_ELEMENT" ("ID_ARTICLE_PARENT", "ID_ARTICLE", "QTE") VALUES (3, 1, 8), (3, 2, 2);
INSERT INTO "COMMANDE" ("NOM", "NUMERO", "DATE", "T_HT", "ETAT_COMMANDE", "ID_FOURNISSEUR") VALUES
 ('Vis et planches', 'CF-001', '2026-03-01', 12550, 1, 1),
 ('Recue', 'CF-002', '2026-02-01', 5000, 2, 2);
INSERT INTO "COMMANDE_ELEMENT" ("ID_COMMANDE", "NOM", "QTE", "QTE_UNITAIRE", "ID_ARTICLE", "ID_UNITE_VENTE") VALUES
 (1, 'Vis 4mm', 100, 1, 1, 1),
 (1, 'Planche chene', 3, 2.5, 2, 2),
 (2, 'Vis 4mm', 10, 1, 1, 1);
INSERT INTO "DEPOT_STOCK" ("NOM") VALUES ('Principal'), ('Annexe');
INSERT INTO "STOCK" ("ID_ARTICLE", "ID_DEPOT_STOCK", "QTE_REEL", "QTE_TH") VALUES (1, 1, 50, 150), (2, 1, 4, 6.5), (1, 2, 10, 10);
UPDATE "NUMEROTATION_AUTO" SET "COMMANDE_FORMAT" = '''CF''yyyy0000', "COMMANDE_START" = 12 WHERE "ID" = 2;
INSERT INTO "GED_WORKFLOW" ("NOM", "START_DATE", "END_DATE", "ARCHIVE") VALUES
 ('Validation facture', CURRENT_TIMESTAMP - interval '3 days', NULL, 0),
 ('Signature contrat', CURRENT_TIMESTAMP - interval '4 days', CURRENT_TIMESTAMP - interval '1 day', 1),
 ('Ancien devis', CURRENT_TIMESTAMP - interval '10 days', CURRENT_TIMESTAMP - interval '7 days', 1);
