INSERT INTO "USER_COMMON" ("NOM", "PRENOM", "LOGIN", "PASSWORD", "DISABLED") VALUES
 ('Martin', 'Anne', 'anne', 'hash-anne', false),
 ('Petit', 'Paul', 'paul', 'hash-paul', false),
 ('Roux', 'Luc', 'luc', 'hash-luc', true);
INSERT INTO "SOCIETE_COMMON" ("NOM", "DATABASE_NAME") VALUES ('Nord', 'TestCompany'), ('Sud', 'TestCompany2');
INSERT INTO "ACCES_SOCIETE" ("ID_USER_COMMON", "ID_SOCIETE_COMMON") VALUES (2, 2);
