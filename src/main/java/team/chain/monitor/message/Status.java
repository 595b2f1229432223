/*
 * Package-private validator states with an integer lookup table, used to turn contract status
 * codes into constants when Validator entries are built.
 */
package team.chain.monitor.message;

import java.util.HashMap;
import java.util.Map;

enum Status {
    NotExist, Created, Staked, UnStaked, Jailed;
    static Map<Integer, Status> intToStatus = new HashMap<Integer, Status>();

    static {
        intToStatus.put(0, NotExist);
        intToStatus.put(1, Created);
        intToStatus.put(2, Staked);
        intToStatus.put(3, UnStaked);
        intToStatus.put(4, Jailed);
    }

    public static Status intToStatus(int intValue) {
        // Codes outside 0 to 4 return null.
        return intToStatus.get(intValue);
    }


}
