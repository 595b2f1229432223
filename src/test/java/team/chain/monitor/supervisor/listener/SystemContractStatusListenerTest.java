/*
 * Feeds SystemContractStatus snapshots to the listener and asserts the exact notices it sends.
 * Each snapshot is compared only with the one before it. Four kinds of change are checked: hosts
 * leaving or entering the highest set, a change in active validator count, a change in total
 * stake, and hosts entering or leaving the punished set, in that order. buildTask's report is
 * checked last, run directly.
 */
package team.chain.monitor.supervisor.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.util.List;

import org.junit.jupiter.api.Test;

import team.chain.monitor.message.PunishContractStatus;
import team.chain.monitor.message.SystemContractStatus;
import team.chain.monitor.message.ValidatorsContractStatus;
import team.chain.monitor.supervisor.subject.SystemContractStatusSubject;

public class SystemContractStatusListenerTest {

    /**
     * Only the sets and the stake are filled in; jailed heartbeats and validator info stay unset.
     */
    static SystemContractStatus snapshot(List<String> current, List<String> highest, long stake, List<String> punished) {
        ValidatorsContractStatus validators = new ValidatorsContractStatus();
        validators.setCurrentValidatorSet(current);
        validators.setHighestValidatorsSet(highest);
        validators.setTotalStake(BigInteger.valueOf(stake));
        PunishContractStatus punish = new PunishContractStatus();
        punish.setPunishedValidators(punished);
        SystemContractStatus status = new SystemContractStatus();
        status.setValidatorsContractStatus(validators);
        status.setPunishContractStatus(punish);
        return status;
    }

    @Test
    public void changesBetweenSnapshotsAndTheReport() throws Exception {
        DingReceiver.start();
        SystemContractStatusSubject<SystemContractStatus> subject = new SystemContractStatusSubject<>();
        SystemContractStatusListener listener = new SystemContractStatusListener();
        subject.attach(listener);

        // The first snapshot is only the baseline.
        subject.updateSystemContractStatus(snapshot(List.of("a", "b", "c"), List.of("a", "b", "c"), 100, List.of()));
        assertTrue(DingReceiver.notices.isEmpty());

        // c leaves the highest set and d comes in, b stands twice among the active, c is punished.
        subject.updateSystemContractStatus(snapshot(List.of("a", "b", "b"), List.of("a", "b", "d"), 150, List.of("c")));
        // The active count is taken over distinct addresses: [a, b, c] has 3, and [a, b, b] has
        // only 2, giving [3] -> [2]. The stake goes from 100 to 150.
        assertEquals(List.of(
                "INFO:新退出Highest集合的验证者[1个]: [c]\n新进入Highest集合的验证者[1个]: [d]\n",
                "ALERT:active验证人数量变化 [3] -> [2]",
                "INFO:全网质押总量发生变化:[100] -> [150]",
                "ALERT:新进入惩罚集合的验证者[1个]: [c]\n"), DingReceiver.notices);

        // Each snapshot is compared with the one before it: the same again sends nothing.
        subject.updateSystemContractStatus(snapshot(List.of("a", "b", "b"), List.of("a", "b", "d"), 150, List.of("c")));
        // An identical snapshot adds nothing, so the count stays at 4.
        assertEquals(4, DingReceiver.notices.size());
        subject.updateSystemContractStatus(snapshot(List.of("a", "b", "b"), List.of("a", "b", "d"), 150, List.of()));
        // Emptying the punished list sends an exit alert for c as the fifth notice.
        assertEquals("ALERT:新退出惩罚集合的验证者[1个]: [c]\n", DingReceiver.notices.get(4));

        // The report lists the active set as given, so the duplicate b still appears.
        listener.buildTask().run();
        assertEquals("INFO:验证人信息 [类型:active], [列表: [a, b, b]]\n验证人信息 [类型:highest], [列表: [a, b, d]]\n",
                DingReceiver.notices.get(5));
    }
}
