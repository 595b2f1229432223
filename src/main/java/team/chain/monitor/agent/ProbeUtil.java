/*
 * Wraps one shared web3j JSON-RPC client and three system-contract wrappers loaded at fixed
 * addresses, turning node and contract queries into the monitor's message objects. init must be
 * called before any other method, because every query reads the static web3j and contract fields.
 * Most remote calls are sent asynchronously and awaited for TIMEOUT, and failures are mostly
 * rethrown as RemoteCallException. Alongside polling, subscribeBlock pushes each new block as a
 * BlockMessage into a caller's queue, and getBlock(Queue) empties that queue. cmd runs a shell
 * pipeline that looks up the process listening on port 8545.
 */
package team.chain.monitor.agent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.web3j.abi.EventEncoder;
import org.web3j.abi.TypeReference;
import org.web3j.abi.datatypes.Address;
import org.web3j.abi.datatypes.Event;
import org.web3j.abi.datatypes.generated.Uint256;
import org.web3j.crypto.Credentials;
import org.web3j.crypto.ECKeyPair;
import org.web3j.protocol.Web3j;
import org.web3j.protocol.core.DefaultBlockParameter;
import org.web3j.protocol.core.methods.response.EthBlock;
import org.web3j.protocol.core.methods.response.EthBlockNumber;
import org.web3j.protocol.core.methods.response.EthCoinbase;
import org.web3j.protocol.core.methods.response.EthFilter;
import org.web3j.protocol.core.methods.response.EthGetBlockTransactionCountByHash;
import org.web3j.protocol.core.methods.response.EthMining;
import org.web3j.protocol.core.methods.response.NetPeerCount;
import org.web3j.protocol.http.HttpService;
import org.web3j.tuples.generated.Tuple7;
import org.web3j.tx.gas.StaticGasProvider;
import org.web3j.utils.Async;

import team.chain.monitor.contract.Proposal;
import team.chain.monitor.contract.Punish;
import team.chain.monitor.contract.Validators;
import team.chain.monitor.exceptions.RemoteCallException;
import team.chain.monitor.message.BlockMessage;
import team.chain.monitor.message.CurrentBlock;
import team.chain.monitor.message.MiningStatus;
import team.chain.monitor.message.NodeStatus;
import team.chain.monitor.message.PunishContractStatus;
import team.chain.monitor.message.StandardNodeMessage;
import team.chain.monitor.message.SystemContractStatus;
import team.chain.monitor.message.ValidatorsContractStatus;

public class ProbeUtil {

    private static final Logger logger = LoggerFactory.getLogger(ProbeUtil.class);

    /**
     * Built once by init. Later init calls with a different URL keep this first client but reload
     * the three contract wrappers.
     */
    private static Web3j web3j;
    public static final String VALIDATORS_CONTRACT_ADDRESS = "0x000000000000000000000000000000000000f000";
    public static final String PUNISH_CONTRACT_ADDRESS = "0x000000000000000000000000000000000000F001";
    public static final String PROPOSAL_CONTRACT_ADDRESS = "0x000000000000000000000000000000000000F002";

    /**
     * Wait limit in milliseconds for each awaited remote call.
     */
    public static final long TIMEOUT = 2000;

    private static Validators validatorsContract;
    private static Proposal proposalContract;
    private static Punish punishContract;

    public static void init(String url){
        if(!url.startsWith("http")){
            url = "http://" + url;
        }
        if(Objects.isNull(web3j)){
        // The 1000 is web3j's polling interval in milliseconds, used by flowables such as
        // blockFlowable.
        web3j = Web3j.build(new HttpService(url), 1000, Async.defaultExecutorService());
        }

        initContracts();
    }

    private static void initContracts(){
        // 本程序仅调用系统合约只读函数，所以这里随意构造一个credential对象即可
        Credentials credentials = getDefaultCredentials();

        // All three wrappers share the same credentials and a static gas provider with price and
        // limit both set to 3000000.
        validatorsContract = Validators.load(VALIDATORS_CONTRACT_ADDRESS, web3j, credentials,
                new StaticGasProvider(BigInteger.valueOf(3000000), BigInteger.valueOf(3000000)));

        punishContract = Punish.load(PUNISH_CONTRACT_ADDRESS, web3j, credentials,
                new StaticGasProvider(BigInteger.valueOf(3000000), BigInteger.valueOf(3000000)));

        proposalContract = Proposal.load(PROPOSAL_CONTRACT_ADDRESS, web3j, credentials,
                new StaticGasProvider(BigInteger.valueOf(3000000), BigInteger.valueOf(3000000)));
    }

    public static CurrentBlock getCurrentBlock()  {
        CurrentBlock currentBlock = new CurrentBlock();
        // Asks for the latest block header. Any failure inside getBlock arrives here as
        // RemoteCallException.
        EthBlock ethBlock = getBlock(DefaultBlockParameter.valueOf("latest"));

        currentBlock.setHash(ethBlock.getBlock().getHash());
        currentBlock.setParentHash(ethBlock.getBlock().getParentHash());
        currentBlock.setDifficulty(ethBlock.getBlock().getDifficulty());
        currentBlock.setNumber(ethBlock.getBlock().getNumber());
        currentBlock.setMiner(ethBlock.getBlock().getMiner());
        // The BigInteger timestamp is narrowed to a long.
        currentBlock.setBlockTimestamp(ethBlock.getBlock().getTimestamp().longValue());

        return currentBlock;
    }

    public static CurrentBlock getCurrentBlockWithTxCount() {
        try{
            CurrentBlock currentBlock = getCurrentBlock();
            // Needs the hash from the first call, so there are two round trips in sequence; this
            // second one waits only 1000 ms rather than TIMEOUT.
            CompletableFuture<EthGetBlockTransactionCountByHash> f = web3j.ethGetBlockTransactionCountByHash(currentBlock.getHash()).sendAsync();
            EthGetBlockTransactionCountByHash ins = f.get(1000, TimeUnit.MILLISECONDS);
            currentBlock.setTransactionCount(ins.getTransactionCount().longValue());
            return currentBlock;
        }catch (Exception e){
            // Every exception, including RemoteCallException from getCurrentBlock, is replaced by
            // a RemoteCallException without a message.
            throw new RemoteCallException();
        }

    }

    public static EthBlock getBlock(DefaultBlockParameter parameter) {
        try{
            // false requests transaction hashes only, not full transaction objects.
            CompletableFuture<EthBlock> f = web3j.ethGetBlockByNumber(parameter, false).sendAsync();
            EthBlock ethBlock = f.get(TIMEOUT, TimeUnit.MILLISECONDS);
            return ethBlock;
        }catch (Exception e){
            throw new RemoteCallException("get block error");
        }

    }

    public static BigInteger getCurrentBlockNumber() throws IOException {
        // A blocking send with no timeout of its own; an IOException goes straight to the caller.
        EthBlockNumber ethBlockNumber = web3j.ethBlockNumber().send();
        BigInteger blockNumber = ethBlockNumber.getBlockNumber();

        return blockNumber;
    }

    public static MiningStatus getMiningStatus() throws Exception {
        MiningStatus miningStatus = new MiningStatus();
        // The mining flag and coinbase are awaited one after the other, so this can take up to
        // about 4000 ms. Timeouts and other errors propagate unwrapped.
        CompletableFuture<EthMining> future1 = web3j.ethMining().sendAsync();
        EthMining ethMining = future1.get(TIMEOUT, TimeUnit.MILLISECONDS);

        CompletableFuture<EthCoinbase> future2 = web3j.ethCoinbase().sendAsync();
        EthCoinbase ethCoinbase = future2.get(TIMEOUT, TimeUnit.MILLISECONDS);

        miningStatus.setMining(ethMining.isMining());
        miningStatus.setCoinbase(ethCoinbase.getAddress());

        return miningStatus;
    }

    public static NodeStatus getNodeStatus() throws Exception {
        NodeStatus status = new NodeStatus();
        // The start time is recorded before the request and doubles as the reported machine time.
        long t0 = System.currentTimeMillis();
        status.setMachineTime(t0);

        CompletableFuture<NetPeerCount> future = web3j.netPeerCount().sendAsync();
        try{
            NetPeerCount count = future.get(TIMEOUT, TimeUnit.MILLISECONDS);
            // Round-trip delay, e.g. t0 = 1000 and a reply at 1150 give rpcDelay 150.
            status.setRpcDelay(System.currentTimeMillis()-t0);
            status.setNetPeerCount(count.getQuantity());
            status.setRpcAlive(true);
        }catch (TimeoutException e){
            status.setRpcAlive(false);
        }

        return status;
    }

    public static SystemContractStatus getSystemContractStatus(){
        SystemContractStatus systemContractStatus = new SystemContractStatus();

        // The validators contract is queried first, then punish. A RemoteCallException from either
        // aborts the whole status.
        ValidatorsContractStatus validatorsContractStatus = getValidatorsContractStatus();
        PunishContractStatus punishContractStatus = getPunishContractStatus();

        systemContractStatus.setValidatorsContractStatus(validatorsContractStatus);
        systemContractStatus.setPunishContractStatus(punishContractStatus);

        return systemContractStatus;
    }

    private static ValidatorsContractStatus getValidatorsContractStatus(){
        ValidatorsContractStatus vContractStatus = new ValidatorsContractStatus();
        vContractStatus.setHighestValidatorsSet(getHighestValidatorSet());
        vContractStatus.setCurrentValidatorSet(getCurrentValidatorSet());
        vContractStatus.setTotalStake(getTotalStake());
        vContractStatus.setTotalJailedHB(getTotalJailedHB());
        // Uses the current set just fetched, so validator info covers only those addresses.
        vContractStatus.setValidatorInfo(getValidatorInfo(vContractStatus.getCurrentValidatorSet()));

        return vContractStatus;
    }

    //返回Top21验证着地址列表
    private static List<String> getCurrentValidatorSet(){
        List<String> list = new ArrayList<>();

        try{
            // Reads a fixed 21 indices, each as its own blocking call with no timeout. If any
            // index fails, the whole list is replaced by an exception.
            for(int i=0; i<21; i++) {
                String validator = validatorsContract.currentValidatorSet(new BigInteger(String.valueOf(i))).send();
                list.add(validator);
            }

            return list;

        }catch (Exception e){
            throw new RemoteCallException("Get current validator error");
        }

    }

    private static List<String> getHighestValidatorSet(){
        List<String> list = new ArrayList<>();

        try{
            for(int i=0; i<21; i++) {
                // Same fixed 21-index pattern as getCurrentValidatorSet, reading the highest set
                // instead.
                String validator = validatorsContract.highestValidatorsSet(new BigInteger(String.valueOf(i))).send();
                list.add(validator);
            }

            return list;

        }catch (Exception e){
            throw new RemoteCallException("Get highest validator error");
        }

    }

    private static BigInteger getTotalStake(){
        try{
            BigInteger totalStake = validatorsContract.totalStake().send();
            return totalStake;
        }catch (Exception e){
            throw new RemoteCallException("Get total stake error");
        }

    }

    private static BigInteger getTotalJailedHB(){
        try{
            BigInteger totalJailedHB = validatorsContract.totalJailedHB().send();
            return totalJailedHB;
        }catch (Exception e){
            throw new RemoteCallException("Get total jailed HB error");
        }

    }

    private static Map<String, ValidatorsContractStatus.Validator> getValidatorInfo(List<String> addresses){
        Map<String,ValidatorsContractStatus.Validator> map = new HashMap<>();
        try{
            for(String address: addresses){
                // One blocking call per address. The HashMap is keyed by address, so duplicate
                // addresses collapse into one entry.
                ValidatorsContractStatus.Validator v = new ValidatorsContractStatus.Validator(validatorsContract.getValidatorInfo(address).send());
                map.put(address,v);
            }
            return map;
        }catch (Exception e){
            throw new RemoteCallException();
        }



    }

    private static PunishContractStatus getPunishContractStatus(){
        PunishContractStatus punishContractStatus = new PunishContractStatus();
        punishContractStatus.setPunishedValidators(getPunishValidators());
        return punishContractStatus;
    }

    private static List<String> getPunishValidators(){
        List<String> list = new ArrayList<>();
        try{
            CompletableFuture<BigInteger> future1 = punishContract.getPunishValidatorsLen().sendAsync();
            // The length is read first, then each index is fetched and awaited separately, so n
            // entries can take up to (n+1) × 2000 ms. A length of 0 yields an empty list.
            int punishedValidatorLen = future1.get(TIMEOUT, TimeUnit.MILLISECONDS).intValue();

            for(int i=0; i<punishedValidatorLen; i++){
                CompletableFuture<String> future2 = punishContract.punishValidators(BigInteger.valueOf(i)).sendAsync();
                String address = future2.get(TIMEOUT, TimeUnit.MILLISECONDS);
                list.add(address);
            }
            return list;
        }catch (Exception e){
            throw new RemoteCallException("get punish validators error");
        }

    }

    /**
     * Asks the proposal contract whether the address has passed. An error is printed to stdout and
     * rethrown as RemoteCallException.
     */
    private static boolean getIsPassedValidator(String address){
        try{
            return proposalContract.pass(address).send();
        }catch (Exception e){
            System.out.println(e);
            throw new RemoteCallException();
        }

    }

    public static List<BlockMessage> getBlock(Queue<BlockMessage> blockMessageQueue){
        List<BlockMessage> blockList = new ArrayList<>();

        // Takes messages in queue order until the queue is empty. Messages offered after the final
        // isEmpty check stay for the next call.
        while(!blockMessageQueue.isEmpty()){
            BlockMessage message = blockMessageQueue.poll();
            blockList.add(message);
        }

        return blockList;
    }

    //订阅新区块
    public static void subscribeBlock(Queue<BlockMessage> blockMessageQueue){
        // The subscription polls at the client's 1000 ms interval. false fetches blocks with
        // hashes only, so the transaction list size gives the count.
        web3j.blockFlowable(false).subscribe(block -> {
            BlockMessage message = new BlockMessage();
            EthBlock.Block blockData = block.getBlock();
            message.setMiner(blockData.getMiner());
            message.setDifficulty(blockData.getDifficulty());
            message.setHash(blockData.getHash());
            message.setParentHash(blockData.getParentHash());
            message.setNumber(blockData.getNumber());
            message.setExtraData(blockData.getExtraData());
            message.setGasUsed(blockData.getGasUsed());
            message.setGasLimit(blockData.getGasLimit());
            message.setTransactionCount(blockData.getTransactions().size());
            message.setTimestamp(blockData.getTimestamp().longValue());

            // With a bounded queue, such as main's 1024-slot ArrayBlockingQueue, offer returns
            // false when full and that block is not stored.
            blockMessageQueue.offer(message);
        });
    }

    //探针搜集的数据为标准节点服务
    public static StandardNodeMessage getStandardNodeMessage() throws Exception {
        StandardNodeMessage standardNodeMessage = new StandardNodeMessage();

        // Fetches the latest block again, independently of other calls, and copies only
        // difficulty, height, hash and parent hash.
        CurrentBlock block = ProbeUtil.getCurrentBlock();
        standardNodeMessage.setDifficulty(block.getDifficulty());
        standardNodeMessage.setHeight(block.getNumber());
        standardNodeMessage.setHash(block.getHash());
        standardNodeMessage.setParentHash(block.getParentHash());

        return standardNodeMessage;
    }

    private static boolean getLogCreateProposal(String address) {
        try{
            BigInteger from = new BigInteger("1");
            BigInteger to = new BigInteger("1");
            EthFilter filter = new EthFilter();

            Event event = new Event("Transfer",
                    Arrays.<TypeReference<?>>asList(
                            new TypeReference<Address>(true) {},
                            new TypeReference<Address>(true) {},
                            new TypeReference<Uint256>(false) {}));
            String topicData = EventEncoder.encode(event);
            System.out.println(topicData);

            return false;
        }catch (Exception e){
            throw new RemoteCallException();
        }
    }

    /**
     * Derives a key pair from a fixed hex private key and formats both keys as hex strings for
     * Credentials.create.
     */
    private static Credentials getDefaultCredentials(){
        // 私钥：0000000000000000000000000000000000000000000000000000000000000000

        //转为字节类型私钥
        byte[] privateKey = Hex.decode("0000000000000000000000000000000000000000000000000000000000000000");
        //使用ECKeyPair类将字节类型私钥转为密钥对
        ECKeyPair ecKeyPair = ECKeyPair.create(privateKey);

        String hexPrivateKey = String.format("%040x", ecKeyPair.getPrivateKey());
        String hexPublicKey = String.format("%040x", ecKeyPair.getPublicKey());

        Credentials credentials = Credentials.create(hexPrivateKey, hexPublicKey);

        return credentials;
    }

    /**
     * Manual check: initialises from the node.url system property, prints the system contract
     * status, samples the latest block, then subscribes to new blocks.
     */
    public static void main(String[] args) {

        init(System.getProperty("node.url", "http://172.18.15.68:8545"));

        System.out.println(ProbeUtil.getSystemContractStatus());

        int i = 1;
        // true && i>0 reduces to i>0, so with i = 1 the body runs exactly once, followed by a 2000
        // ms sleep.
        while (true && i>0){
            EthBlock block = getBlock(DefaultBlockParameter.valueOf("latest"));
            System.out.println(block.getBlock().getNumber());
            i--;
            try{
                Thread.sleep(2000);
            }catch (Exception e){}
        }

        // The queue holds at most 1024 blocks.
        Queue<BlockMessage> blockMessageQueue = new ArrayBlockingQueue<>(1024);
        subscribeBlock(blockMessageQueue);

        System.getProperties();
    }

    // 在命令行输入命令方法 之前需要先启动节点
    public static String cmd() {
        // Runs through sh -c so the shell handles the pipe. The pipeline prints the PID column of
        // entries listening on port 8545.
        String[] cmd = new String[3];
        cmd[0] = "sh";
        cmd[1] = "-c";

        // 等号后面为执行的命令
        cmd[2] = "lsof -i:8545 | grep \"LISTEN\" | awk {'print $2'}";

        // 用来存储外部程序或命令的返回信息
        StringBuffer ResultInfo = new StringBuffer();
        StringBuffer ErrorInfo = new StringBuffer();
        // 1. 程序或命令中文输出时，乱码解决方式设置
        String Encoding = "UTF8";
        String tmp1 = "";
        String tmp2 = "";
        Runtime run = Runtime.getRuntime();
        try {
            System.out.println("[===============执行命令==========]:" + cmd[2]);
            Process pro = run.exec(cmd);
            BufferedReader in = new BufferedReader(new InputStreamReader(pro.getInputStream(), Encoding));
            BufferedReader err = new BufferedReader(new InputStreamReader(pro.getErrorStream(), Encoding));
            // All of stdout is read before stderr is read.
            while ((tmp1 = in.readLine()) != null) {
                // Lines are joined without separators, so PIDs 123 and 456 come back as "123456".
                ResultInfo.append(tmp1);
                System.out.println(tmp1);
            }
            while ((tmp2 = err.readLine()) != null) {
                ErrorInfo.append(tmp2);
                System.err.println(tmp2);
            }
            // 2.等待进程结束
            pro.waitFor();
        } catch (Exception e) {
            // On any error the trace is printed and whatever was collected so far is returned,
            // possibly an empty string.
            e.printStackTrace();
        }
        // 3. 返回命令执行的信息
        return ResultInfo.toString();
    }
}
