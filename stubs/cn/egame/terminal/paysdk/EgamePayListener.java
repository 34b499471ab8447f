// Stand-in for the China Telecom billing SDK's payment listener, which can't be had. Each outcome
// carries the tools the payment was given.
package cn.egame.terminal.paysdk;

import java.util.Map;

public interface EgamePayListener {

    void paySuccess(Map<String, String> tools);

    void payFailed(Map<String, String> tools, int errorInt);

    void payCancel(Map<String, String> tools);
}
