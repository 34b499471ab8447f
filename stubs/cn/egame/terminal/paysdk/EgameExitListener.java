// Stand-in for the China Telecom billing SDK's exit listener, which can't be had.
package cn.egame.terminal.paysdk;

public interface EgameExitListener {

    void onConfirm();

    void onCancel();
}
