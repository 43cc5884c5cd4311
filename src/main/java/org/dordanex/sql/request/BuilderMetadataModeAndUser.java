package org.dordanex.sql.request;

import org.dordanex.sql.model.MetadataMode;
import org.dordanex.sql.users.User;
import org.dordanex.utils.Value;

/**
 * Builds a {@link MetadataModeAndUser}. By default the missing metadata are filled, without user
 * (the user fields are left empty).
 */
public final class BuilderMetadataModeAndUser {

    private MetadataMode metadataMode = MetadataMode.SET_MISSING;
    private Value<User> user = Value.getSome(null);

    public final BuilderMetadataModeAndUser setMetadataMode(final MetadataMode metadataMode) {
        this.metadataMode = metadataMode;
        return this;
    }

    /**
     * Fills the missing metadata with a user.
     * 
     * @param user the user, <code>null</code> to leave the user fields empty.
     * @return this.
     */
    public final BuilderMetadataModeAndUser setMetadataUser(final User user) {
        return this.setMetadataMode(MetadataMode.SET_MISSING).setUser(user);
    }

    public final BuilderMetadataModeAndUser setUser(final User user) {
        this.user = Value.getSome(user);
        return this;
    }

    /**
     * Forgets the user: storing rows whose user fields must be filled will fail.
     * 
     * @return this.
     */
    public final BuilderMetadataModeAndUser clearUser() {
        this.user = Value.getNone();
        return this;
    }

    /**
     * Takes the mode and user of another.
     * 
     * @param other the mode and user to copy, <code>null</code> to leave the metadata as given.
     * @return this.
     */
    public final BuilderMetadataModeAndUser mutateTo(final MetadataModeAndUser other) {
        if (other == null) {
            this.metadataMode = MetadataMode.NONE;
        } else {
            this.metadataMode = other.getMetadataMode();
            this.user = other.getUser();
        }
        return this;
    }

    public final MetadataModeAndUser build() {
        return new MetadataModeAndUser(this.metadataMode, this.user);
    }
}
