/*
 * Holds process-wide network settings chosen by setEnv: a block-number epoch, a block-produce
 * threshold and a list of robot webhook URLs for alerts. The getters read these static fields
 * directly, so setEnv must run before they are used. Until then the ints are 0 and the list is
 * empty.
 */
package team.chain.monitor;

import java.util.ArrayList;
import java.util.List;

import team.chain.monitor.exceptions.BootstrapException;

public class Args {

    /**
     * setEnv appends to this list and never clears it, so calling setEnv twice leaves six URLs.
     * The getter hands out this same mutable list.
     */
    private static List<String> dingURL = new ArrayList<>();
    private static int blockNumberEpoch;
    private static int blockProduceThreshold;

    private Args(){
    }

    /**
     * Picks the values by env name. main and test both use epoch 200 and threshold 9, while devnet
     * uses 50 and 2.
     */
    public static void setEnv(String env){
        if("main".equals(env)){
            blockNumberEpoch = 200;
            blockProduceThreshold = 9;
            dingURL.add("https://oapi.dingtalk.com/robot/send?access_token=<MAIN_ACCESS_TOKEN_1>");
            dingURL.add("https://oapi.dingtalk.com/robot/send?access_token=<MAIN_ACCESS_TOKEN_2>");
            dingURL.add("https://oapi.dingtalk.com/robot/send?access_token=<MAIN_ACCESS_TOKEN_3>");

        }else if("test".equals(env)){
            blockNumberEpoch = 200;
            blockProduceThreshold = 9;
            dingURL.add("https://oapi.dingtalk.com/robot/send?access_token=<TEST_ACCESS_TOKEN_1>");
            dingURL.add("https://oapi.dingtalk.com/robot/send?access_token=<TEST_ACCESS_TOKEN_2>");
            dingURL.add("https://oapi.dingtalk.com/robot/send?access_token=<TEST_ACCESS_TOKEN_3>");
    
        }else if("devnet".equals(env)){
            blockNumberEpoch = 50;
            blockProduceThreshold = 2;
            dingURL.add("https://oapi.dingtalk.com/robot/send?access_token=<DEVNET_ACCESS_TOKEN_1>");
            dingURL.add("https://oapi.dingtalk.com/robot/send?access_token=<DEVNET_ACCESS_TOKEN_2>");
            dingURL.add("https://oapi.dingtalk.com/robot/send?access_token=<DEVNET_ACCESS_TOKEN_3>");
    
        }else{
            // Any other value, including null (the literal-first equals is null-safe), fails
            // startup with a BootstrapException before any field is changed.
            throw new BootstrapException("网络环境错误，请设置--env 可选项[main,test,devnet]");
        }

    }

    public static List<String> getDingURL(){
        return dingURL;
    }
    
    public static int getBlockNumberEpoch(){
        return blockNumberEpoch;
    }

    public static int getBlockProduceThreshold(){
        return blockProduceThreshold;
    }
}
