package kd.bos.entity.operate.result;

/**
 * Host stand-in: a message of an operation.
 */
public interface IOperateInfo {
    String getMessage();
}
