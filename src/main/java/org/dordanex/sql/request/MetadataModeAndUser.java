/*
 * Pairs a metadata mode with a user value and forwards metadata writes to that mode, handing it a
 * supplier of the user rather than the user itself.
 */
package org.dordanex.sql.request;

import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.Immutable;

import org.dordanex.sql.model.MetadataMode;
import org.dordanex.sql.model.SQLTable;
import org.dordanex.sql.users.User;
import org.dordanex.utils.Value;
import org.dordanex.utils.function.FunctionalSupplier;

@Immutable
public class MetadataModeAndUser {
    private final MetadataMode metadataMode;
	private final Value<User> user;

	MetadataModeAndUser(final MetadataMode metadataMode, final Value<User> user) {
        super();
        // Both arguments are required; a null mode or user fails here with a NullPointerException.
        this.metadataMode = Objects.requireNonNull(metadataMode);
        this.user = Objects.requireNonNull(user);
    }

    public final MetadataMode getMetadataMode() {
        return this.metadataMode;
    }



	public final Value<User> getUser() {
		return this.user;
	}

	public final FunctionalSupplier<User> getUserSupplier() {
		// The lambda reads the user value only when it runs, not when this method returns.
		return FunctionalSupplier.get(() -> getUser().getValue());
	}

    public final void setMetadata(final SQLTable table, final Map<String, Object> vals, final MetadataMode.StoreMode storeMode) {
        getMetadataMode().setMetadata(table, vals, storeMode, getUserSupplier());
    }

    public final void setSQLMetadata(final SQLTable table, final Map<String, String> vals, final MetadataMode.StoreMode storeMode) {
        getMetadataMode().setSQLMetadata(table, vals, storeMode, getUserSupplier());
    }
}
