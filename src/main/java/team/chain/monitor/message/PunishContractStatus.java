/*
 * Serializable holder for a list of punished validators stored as strings, embedded in
 * SystemContractStatus. It is not a message itself and carries no type byte.
 */
package team.chain.monitor.message;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PunishContractStatus implements Serializable {
    List<String> punishedValidators;

    public PunishContractStatus() {
        // Starts as an empty list, so the getter returns non-null unless setPunishedValidators is
        // later given null.
        punishedValidators = new ArrayList<>();
    }

    @Override
    public String toString() {
        return "PunishContractStatus{" +
                "punishedValidators=" + punishedValidators +
                '}';
    }

    public List<String> getPunishedValidators() {
        return punishedValidators;
    }

    /**
     * Stores the caller's list itself, so later changes the caller makes to that list show up
     * here.
     */
    public void setPunishedValidators(List<String> punishedValidators) {
        this.punishedValidators = punishedValidators;
    }
}
