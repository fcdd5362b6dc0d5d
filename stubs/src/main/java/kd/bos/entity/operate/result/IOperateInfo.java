// Stand-in for the platform's IOperateInfo: one message of an operation's result, about one data entity.
package kd.bos.entity.operate.result;

public interface IOperateInfo {

    Object getPkValue();

    String getMessage();
}
