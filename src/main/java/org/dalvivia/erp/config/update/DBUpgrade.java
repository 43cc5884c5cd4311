/*
 * Builds the ordered list of schema change sets for the application's database and passes it to
 * the library's upgrade base class. The library's generic change sets come first. The
 * document-management change sets follow only when the configuration enables the sync client for
 * it. The change sets that apply to every installation come last.
 */
package org.dalvivia.erp.config.update;

import java.util.ArrayList;
import java.util.List;

import org.dordanex.sql.refactor.ChangeSet;
import org.dordanex.sql.refactor.ChangeSets;
import org.dalvivia.erp.config.ComptaPropsConfiguration;
import org.dalvivia.erp.config.update._2024.AddDateOCRAtMetadata;
import org.dalvivia.erp.config.update._2024.AddGEDApprovementMetadata;
import org.dalvivia.erp.config.update._2024.AddGEDMetadata;
import org.dalvivia.erp.config.update._2024.AddGEDWorkflowTemplateCommon;
import org.dalvivia.erp.config.update._2024.AddMetaGEDWorkflowTemplateCommon;
import org.dalvivia.erp.config.update._2024.AddTypeAndMetadataWorkflowTemplate;
import org.dalvivia.erp.config.update._2024.CorrectFieldTempSaisieMetadata;
import org.dalvivia.erp.config.update._2024.CreateModuleTable;
import org.dalvivia.erp.config.update._2024.FixRepartitionPourcentDigits;
import org.dalvivia.erp.config.update._2025.AddChiffrageDevis;
import org.dalvivia.erp.config.update._2025.MigrateCustomerAddressJoinTable;
import org.dalvivia.erp.config.update._2025.UpdateReleveBancaireElement;
import org.dalvivia.erp.config.update._2026.AddDetailsProductFields;

public class DBUpgrade extends org.dordanex.sql.refactor.DBUpgrade {

    public DBUpgrade(ComptaPropsConfiguration conf) {
        // getAllChanges must stay static because it runs inside the super(...) call, before this
        // instance exists.
        super(conf, getAllChanges(conf), false);
    }

    /**
     * Each call returns a new mutable list whose order is exactly the order of the add calls
     * below, so a new change set appended at the end follows every earlier one.
     */
    protected static final List<ChangeSet> getAllChanges(final ComptaPropsConfiguration conf) {
        final List<ChangeSet> res = new ArrayList<>();
        res.addAll(ChangeSets.getAll(conf.getSystemRoot()));
        // When this flag is false, the eight document-management change sets are left out, while
        // every change set added after this block is still included.
        if (conf.useSyncClientForEDM()) {
            res.add(new AddGEDWorkflowTemplateCommon(conf));
            res.add(new AddGEDMetadata(conf));
            res.add(new AddGEDApprovementMetadata(conf));
            res.add(new AddMetaGEDWorkflowTemplateCommon(conf));
            res.add(new CorrectFieldTempSaisieMetadata(conf));
            res.add(new AddDateOCRAtMetadata(conf));
            res.add(new AddTypeAndMetadataWorkflowTemplate(conf));
            res.add(new FixRepartitionPourcentDigits(conf));
        }
        // Added whatever the flag's value.
        res.add(new CreateModuleTable(conf));

        // Migration of customer address structure
        res.add(new MigrateCustomerAddressJoinTable(conf));

        res.add(new AddChiffrageDevis(conf));
        res.add(new UpdateReleveBancaireElement(conf));

        res.add(new AddDetailsProductFields(conf));

        return res;
    }
}
