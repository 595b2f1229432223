/*
 * Watches system contract snapshots and sends DingUtil messages when validator or punish state
 * differs between consecutive snapshots. update takes the SystemContractStatus carried by a
 * Subject and passes it to the inherited handle. doHandle keeps the newest snapshot in lastStatus
 * and, from the second snapshot on, first diffs it against the previous one. init starts a
 * scheduled task that reports the latest active and highest sets, so lastStatus is shared between
 * the thread calling update and the scheduler thread.
 */
package team.chain.monitor.supervisor.listener;

import java.math.BigInteger;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import team.chain.monitor.alert.DingUtil;
import team.chain.monitor.message.PunishContractStatus;
import team.chain.monitor.message.SystemContractStatus;
import team.chain.monitor.message.ValidatorsContractStatus;
import team.chain.monitor.supervisor.subject.Observer;
import team.chain.monitor.supervisor.subject.Subject;
import team.chain.monitor.utils.AssertUtil;

public class SystemContractStatusListener extends CopyHandler<SystemContractStatus> implements Observer {
    private static final Logger logger = LoggerFactory.getLogger(SystemContractStatusListener.class);

    private ExecutorService executorService = Executors.newSingleThreadExecutor();

    /**
     * Two-thread scheduler that init uses to run the report task.
     */
    private ScheduledExecutorService reportService = Executors.newScheduledThreadPool(2);

    /**
     * Most recent snapshot, null until the first one arrives; doHandle writes it and the report
     * task reads it.
     */
    private SystemContractStatus lastStatus;


    public void init() {
        // Runs the report at once, then 60,000 ms (one minute) after each run ends, since a fixed
        // delay is measured from the end of the previous run; no report is sent until init is
        // called.
        reportService.scheduleWithFixedDelay(buildTask(), 0, 1 * 60 * 1000L, TimeUnit.MILLISECONDS);
    }

    @Override
    public void update(Subject subject) {
        // The subject's message must be a SystemContractStatus; any other type fails this cast
        // with ClassCastException.
        SystemContractStatus msg = (SystemContractStatus) subject.getMessage();
        this.handle(msg);
    }

    @Override
    public <T> void doHandle(T t) {
        SystemContractStatus newStatus = (SystemContractStatus) t;
        // The first snapshot received becomes the baseline and is not compared itself; each later
        // snapshot is compared with the one before it, then takes its place.
        if (Objects.isNull(lastStatus)) {
            lastStatus = newStatus;
        } else {
            // Must run before the assignment below, because compareStatus reads the field as the
            // old snapshot; swapping them would compare the new snapshot with itself.
            compareStatus(newStatus);
            lastStatus = newStatus;
        }
    }


    public Runnable buildTask() {
        Runnable runnable = new Runnable() {
            // Formats one line per set: the type label, then the set's toString.
            String template = "验证人信息 [类型:%s], [列表: %s]\n";

            @Override
            public void run() {
                StringBuilder reportMsg = new StringBuilder();
                String activeValidatorInfo = "";
                String highestValidatorInfo = "";

                //validator
                if (!Objects.isNull(lastStatus) && !Objects.isNull(lastStatus.getValidatorsContractStatus())) {
                    activeValidatorInfo = lastStatus.getValidatorsContractStatus().getCurrentValidatorSet().toString();
                    reportMsg.append(String.format(template, "active", activeValidatorInfo));
                }
                if (!Objects.isNull(lastStatus) && !Objects.isNull(lastStatus.getValidatorsContractStatus())) {
                    highestValidatorInfo = lastStatus.getValidatorsContractStatus().getHighestValidatorsSet().toString();
                    reportMsg.append(String.format(template, "highest", highestValidatorInfo));
                }

                if (StringUtils.isNotEmpty(reportMsg)) {
                    DingUtil.sendInfo(reportMsg.toString());
                }
                return;
            }
        };

        return runnable;
    }


    /**
     * Each part gets its own try, so a failure in the validator diff, such as a null part rejected
     * by AssertUtil, is logged and the punish diff still runs; nothing is rethrown to doHandle.
     */
    public void compareStatus(SystemContractStatus newStatus) {
        //validator内容
        try {
            compareValidatorStatus(lastStatus.getValidatorsContractStatus(), newStatus.getValidatorsContractStatus());
        } catch (Exception e) {

            logger.error("validators合约比较失败{}", e);
        }


        //punish相关内容
        try {
            comparePunishStatus(lastStatus.getPunishContractStatus(), newStatus.getPunishContractStatus());
        } catch (Exception e) {
            logger.error("punish合约比较失败{}", e);
        }
    }

    /**
     * The parameters shadow the lastStatus field, so here lastStatus means the old validators part
     * passed in.
     */
    public void compareValidatorStatus(ValidatorsContractStatus lastStatus, ValidatorsContractStatus newStatus) {
        //参数检查
        AssertUtil.notNull(lastStatus, "last validator status null");
        AssertUtil.notNull(newStatus, "new validator status null");

        //highest内容
        Set<String> resultSet = new HashSet<>();
        // Copying into sets drops duplicates and ignores order.
        Set<String> oldSet = new HashSet<>(lastStatus.getHighestValidatorsSet());
        Set<String> newSet = new HashSet<>(newStatus.getHighestValidatorsSet());

        String highString = "";
        resultSet.addAll(oldSet);
        // Old minus new gives the validators that left. Example: old {A,B,C}, new {B,C,D} leaves
        // {A}; the second difference gives {D}, and both lines go in one info message.
        resultSet.removeAll(newSet);
        if (resultSet.size() > 0) {
            highString = String.format("新退出Highest集合的验证者[%s个]: %s\n"
                    , resultSet.size()
                    , resultSet.toString());
        }

        // Clearing is needed because resultSet is reused; otherwise members left over from the
        // first difference would be reported as new.
        resultSet.clear();
        resultSet.addAll(newSet);
        resultSet.removeAll(oldSet);
        if (resultSet.size() > 0) {
            highString += String.format("新进入Highest集合的验证者[%s个]: %s\n"
                    , resultSet.size()
                    , resultSet.toString());
        }

        if (StringUtils.isNotEmpty(highString)) {
            DingUtil.sendInfo(highString);
        }

        //active 内容
        Set<String> oldActiveSet = new HashSet<>(lastStatus.getCurrentValidatorSet());
        Set<String> newActiveSet = new HashSet<>(newStatus.getCurrentValidatorSet());

        // Only the count is compared, so {A,B} -> {A,C} raises no alert; a count change is sent as
        // an alert, not info.
        if (oldActiveSet.size() != newActiveSet.size()) {
            DingUtil.sendAlert(String.format("active验证人数量变化 [%s] -> [%s]",
                    oldActiveSet.size(),
                    newActiveSet.size()));
        }

        //total stake
        if (lastStatus.getTotalStake().longValue() != newStatus.getTotalStake().longValue()) {
            BigInteger bgNew = newStatus.getTotalStake();
            BigInteger bgOld = lastStatus.getTotalStake();
            DingUtil.sendInfo(String.format("全网质押总量发生变化:[%s] -> [%s]", bgOld, bgNew));
        }
    }

    /**
     * Same two-way set diff as the highest set, but changes in the punished set are sent as one
     * alert rather than info.
     */
    public void comparePunishStatus(PunishContractStatus lastStatus, PunishContractStatus newStatus) {
        //参数检查
        AssertUtil.notNull(lastStatus, "last punish status null");
        AssertUtil.notNull(newStatus, "new punish status null");

        Set<String> resultSet = new HashSet<>();
        Set<String> oldSet = new HashSet<>(lastStatus.getPunishedValidators());
        Set<String> newSet = new HashSet<>(newStatus.getPunishedValidators());

        String punishedChangeString = "";
        resultSet.addAll(oldSet);
        resultSet.removeAll(newSet);
        if (resultSet.size() > 0) {
            punishedChangeString = String.format("新退出惩罚集合的验证者[%s个]: %s\n"
                    , resultSet.size()
                    , resultSet.toString());
        }

        resultSet.clear();
        resultSet.addAll(newSet);
        resultSet.removeAll(oldSet);
        if (resultSet.size() > 0) {
            punishedChangeString += String.format("新进入惩罚集合的验证者[%s个]: %s\n"
                    , resultSet.size()
                    , resultSet.toString());
        }

        if (StringUtils.isNotEmpty(punishedChangeString)) {
            DingUtil.sendAlert(punishedChangeString);
        }
    }
}
