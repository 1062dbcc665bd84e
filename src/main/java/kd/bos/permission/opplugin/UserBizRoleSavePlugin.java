package kd.bos.permission.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 功能角色分配用户节点 保存操作事件
 */
@Deprecated
public class UserBizRoleSavePlugin extends AbstractOperationServicePlugIn {
    /**
     * Kept only for compatibility; the transaction hook does nothing and every static method
     * returns true without touching data.
     */
    private static final String CLASS_NAME = "UserBizRoleSavePlugin";
    private static Log logger = LogFactory.getLog(UserBizRoleSavePlugin.class);

    /**
     * Intentionally empty: the save adds no work inside the transaction.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs evt) {

    }

    /**
     * 角色分配用户 分配功能权限，该方法不生效
     *
     * @param bizRole        功能角色
     * @param bizRoleId      功能角色ID
     * @param userList       新勾选的用户列表
     * @param userListForDel 新取消勾选的用户列表
     * @return 始终为true
     */
    public static boolean saveUserFuncPerm(DynamicObject bizRole, Long bizRoleId, List<Long> userList, List<Long> userListForDel) {
        // Ignores all arguments; callers always get true and nothing is saved.
        return true;
    }

    /**
     * 角色分配用户-移除直接分配的功能权限，该方法不生效
     *
     * @param bizRole        权限角色
     * @param bizRoleId      权限角色ID
     * @param userList       新增用户
     * @param userListForDel 删除用户
     * @return 始终为true
     */
    public static boolean saveUserDisFuncPerm(DynamicObject bizRole, Long bizRoleId
            , List<Long> userList, List<Long> userListForDel) {
        return true;
    }

    /**
     * 功能角色分配用户 更新用户与角色的映射关系，该方法不生效
     *
     * @param bizRole        功能角色
     * @param bizRoleId      功能角色ID
     * @param userList       新勾选的用户列表
     * @param userListForDel 新取消勾选的用户列表
     * @return 始终为true
     */
    public static boolean saveRoleUserRelation(DynamicObject bizRole, Long bizRoleId,
                                               List<Long> userList, List<Long> userListForDel) {
        return true;
    }
}
