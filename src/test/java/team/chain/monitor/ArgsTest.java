/*
 * Checks that Args.setEnv refuses an environment name it does not know by throwing
 * BootstrapException.
 */
package team.chain.monitor;

import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import team.chain.monitor.exceptions.BootstrapException;

public class ArgsTest {

    @Test
    public void unknownEnvIsRefused() {
        assertThrows(BootstrapException.class, () -> Args.setEnv("nowhere"));
    }
}
