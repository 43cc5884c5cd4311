/*
 * A one-time company schema change that makes ARTICLE.QTE_ACHAT mandatory. It first sets every
 * null QTE_ACHAT to 1 and then adds the NOT NULL constraint to the column.
 */
package org.dalvivia.erp.config.update._2026;

import java.sql.SQLException;

import org.dordanex.sql.model.DBRoot;
import org.dordanex.sql.model.SQLTable;
import org.dordanex.sql.model.Where;
import org.dordanex.sql.refactor.ChangeSet;
import org.dordanex.sql.request.UpdateBuilder;
import org.dordanex.sql.utils.AlterTable;
import org.dalvivia.erp.config.ComptaPropsConfiguration;
import org.dalvivia.erp.config.update.SocieteChangeSet;

public class FixNullQteAchatArticle extends SocieteChangeSet {
    public FixNullQteAchatArticle(ComptaPropsConfiguration conf) {
        super("product.supplier.quantity.nullvalue", ChangeSet.ExecMode.ONCE, conf);
    }

    @Override
    public void execute(DBRoot root) throws SQLException {
        // ARTICLE
        final SQLTable tableArticle = root.getTable("ARTICLE");

        // Valeur par défaut pour les articles sans QTE_ACHAT.
        final UpdateBuilder builder = new UpdateBuilder(tableArticle);
        // The update must run before the ALTER below, because adding NOT NULL to a column that
        // still holds nulls fails.
        builder.setObject("QTE_ACHAT", Integer.valueOf(1));
        builder.setWhere(Where.isNull(tableArticle.getField("QTE_ACHAT")));
        builder.build().execute();

        // Marquer comme NOT NULL.
        final AlterTable alterArticle = new AlterTable(tableArticle);
        // Once the null rows have been set to 1, the constraint can be applied.
        alterArticle.alterColumnNullable("QTE_ACHAT", false);
        alterArticle.execute();
    }
}
