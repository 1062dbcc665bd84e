/*
 * Creates or updates a platform user (bos_user) for each business partner user being saved, links
 * that user back onto the record and sets its status to "C". The validators are registered first.
 * Then, in the transaction, the user types already held by other partner-user records of the same
 * users are loaded in one bulk query before the loop. Each record's own types go into its usertype
 * field, while the user receives the union of its own and those other types. Records whose user
 * save throws are reported as operation errors and dropped from the data entities, so later stages
 * see only the saved ones.
 */
package kd.bos.permission.opplugin;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.UserParam;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

public class BizPartnerUserSavePlugin extends AbstractBizPartnerOperationPlugIn {

    private static final Log LOG = LogFactory.getLog(BizPartnerUserSavePlugin.class);
    private static final String USER = "user";
    private static final String PROP_PHONE = "phone";
    private static final String PROP_NAME = "username";           //业务伙伴用户姓名
    private static final String PROP_USER_FULL_NAME = "userfullname"; //业务伙伴用户昵称
    private static final String PROP_EMAIL = "email";
    private static final String USER_TYPE = "usertype";
    /**
     * Strips a leading digit run, a colon and one whitespace from service messages, e.g. "1001:
     * phone exists" becomes "phone exists"; the digits may also be absent.
     */
    private static final String ERROR_MSG_REGEX = "^[0-9]*:\\s";

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new BizPartnerUserSaveValidator());

        // The org-scope validator is skipped only when the option variable is exactly "true"; a
        // missing variable defaults to "false", so it is added.
        String isSkipAdminScopePermission = this.operateOption.getVariableValue("skipadminscopepermission", "false");
        if(!("true".equals(isSkipAdminScopePermission))) {
            e.getValidators().add(new BizPartnerUserSaveOrgValidator());
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs evt) {
        super.beginOperationTransaction(evt);
        List<DynamicObject> successObjs = new ArrayList<>();
        DynamicObject[] dataEntities = evt.getDataEntities();
        //获取用户在其他业务伙伴用户下已有的人员类型
        Map<Long, TreeSet<String>> userTypeMap = getOtherBizPartnerUserType(dataEntities);
        //保存为BOS用户
        for (DynamicObject object : evt.getDataEntities()) {
            // Each record has its own try, so one failure only adds an error for that record's pk
            // and leaves it out of successObjs while the others go on.
            try {
                UserParam userparam = saveUser(object, userTypeMap);
                if (!userparam.isSuccess()) {
                    // A failed UserParam is turned into a KDBizException so the catch below
                    // reports its message, with any code prefix removed, against this record.
                    throw new KDBizException(getErrorMessage(userparam));
                }
                // Only the id is set on this new bos_user object, which is enough for the partner
                // record to reference the saved user.
                DynamicObject userObj = BusinessDataServiceHelper.newDynamicObject("bos_user");
                userObj.set("id", userparam.getId());
                object.set("user", userObj);
                object.set("status", "C");
                successObjs.add(object);
            } catch (UnsupportedEncodingException e) {
                LOG.error(ResManager.loadKDString("保存人员时，姓名转换拼音出现异常。", "BizPartnerUserSavePlugin_0", "bos-permission-opplugin", new Object[0]), e);
                addOperationResult(ResManager.loadKDString("保存人员时，姓名转换拼音出现异常。", "BizPartnerUserSavePlugin_0", "bos-permission-opplugin", new Object[0]), object);
            } catch (KDBizException e) {
                addOperationResult(e.getMessage(), object);
            } catch (Exception e) {
                LOG.error(ResManager.loadKDString("同步人员数据发生异常", "BizPartnerUserSavePlugin_2", "bos-permission-opplugin", new Object[0]), e);
                addOperationResult(ResManager.loadKDString("人员保存异常， 请联系管理员。", "BizPartnerUserSavePlugin_1", "bos-permission-opplugin", new Object[0]), object);
            }
        }
        //替换原对象为已成功保存的对象
        evt.setDataEntities(successObjs.toArray(new DynamicObject[0]));
    }


    private Map<Long, TreeSet<String>> getOtherBizPartnerUserType(DynamicObject[] dataEntities) {
        List<Long> userIds = new ArrayList<>(dataEntities.length);
        for (DynamicObject partnerUserObj : dataEntities) {
            DynamicObject userObj = partnerUserObj.getDynamicObject(USER);
            if (userObj != null) {
                userIds.add(userObj.getLong("id"));
            }
        }
        return BizPartnerUserUtils.getOtherBizPartnerUserType(userIds);
    }

    private void addOperationResult(String message, DynamicObject user) {
        OperateErrorInfo operateErrorInfo = new OperateErrorInfo("", ErrorLevel.Error, user.getPkValue());
        operateErrorInfo.setMessage(message);
        // The error has an empty code and Error level, and it is tied to the partner user's pk so
        // it shows against that row.
        operationResult.addErrorInfo(operateErrorInfo);
    }

    private String getErrorMessage(UserParam userparam) {
        String errorMsg = userparam.getMsg();
        // A null or empty service message yields an empty error text.
        if (StringUtils.isEmpty(errorMsg)) {
            return "";
        }
        return errorMsg.replaceFirst(ERROR_MSG_REGEX, "");
    }

    /**
     * 保存用户信息
     *
     * @param partnerUser 保存的业务伙伴用户数据
     * @throws UnsupportedEncodingException
     */
    private UserParam saveUser(DynamicObject partnerUser, Map<Long, TreeSet<String>> userTypeMap) throws UnsupportedEncodingException {
        // Builds a single UserParam for the addOrUpdate call, then enables the user if it was
        // stored as disabled and attempts a license assignment. The same list element is returned
        // so the caller can read its success flag, message and id.
        List<UserParam> users = new ArrayList<>(1);
        UserParam addUser = new UserParam();
        DynamicObject user = partnerUser.getDynamicObject(USER);
        String phone = partnerUser.getString(PROP_PHONE);
        String email = partnerUser.getString(PROP_EMAIL);
        Map<String, Object> dataMap = new HashMap<>(6);
        // Keys are renamed: the partner's username feeds "name" and userfullname feeds "username";
        // the pinyin fields are left empty.
        dataMap.put("name", partnerUser.getString(PROP_NAME));
        dataMap.put("username", partnerUser.getString(PROP_USER_FULL_NAME));
        dataMap.put("phone", phone);
        dataMap.put("email", email);
        dataMap.put("fullpinyin", "");
        dataMap.put("simplepinyin", "");
        dataMap.put("sources", "BizPartnerUserSavePlugin");

        TreeSet<String> userTypeSet = BizPartnerUserUtils.getUserTypeSet(partnerUser);
        //人员类型 usertype 属于属于自己
        partnerUser.set(USER_TYPE, BizPartnerUserUtils.parseUserTypeToString(userTypeSet));
        //用户的总人员类型 usertypes 包含业务伙伴用户旗下所有人员类型
        if (user != null) {
            TreeSet<String> otherUserTypes = userTypeMap.get(Long.parseLong(user.getPkValue().toString()));
            if (userTypeSet != null && otherUserTypes != null) {
                userTypeSet.addAll(otherUserTypes);
            }
        }

        dataMap.put(USER_TYPE, BizPartnerUserUtils.parseUserTypeToString(userTypeSet));
        // usertypes is sent as null; the joined usertype string carries the types.
        dataMap.put("usertypes", null);
        addUser.setDataMap(dataMap);
        users.add(addUser);
        // With no linked user, an existing user is matched by phone, or by email when the phone is
        // blank; only enabled users are searched, and a match that isAdmin accepts is discarded.
        if (user == null) {
            //处理新增的情况，按手机号或邮箱查找已有用户
            QFilter userFilter = null;
            if (StringUtils.isNotBlank(phone)) {
                userFilter = new QFilter(PROP_PHONE, "=", phone);
            } else if (StringUtils.isNotBlank(email)) {
                userFilter = new QFilter(PROP_EMAIL, "=", email);
            }
            try {
                if (userFilter != null) {
                    userFilter.and(new QFilter("enable", "=", true));
                    user = BusinessDataServiceHelper.loadSingle("bos_user", "id,usertypes,enable", userFilter.toArray());
                    user = BizPartnerUserUtils.isAdmin(user)?null:user;
                }
            } catch (Exception e) {
                LOG.error(ResManager.loadKDString("根据手机号或者邮箱查询人员信息失败。", "BizPartnerUserSavePlugin_4", "bos-permission-opplugin", new Object[0]), e);
            }
            if (user != null) {
                Long userId = (Long) user.getPkValue();
                addUser.setId(userId);
                // The matched user's types from its other partner users are merged in, as for a linked user.
                TreeSet<String> otherUserTypes = BizPartnerUserUtils.getOtherBizPartnerUserType(Collections.singletonList(userId)).get(userId);
                if (userTypeSet != null && otherUserTypes != null) {
                    userTypeSet.addAll(otherUserTypes);
                    dataMap.put(USER_TYPE, BizPartnerUserUtils.parseUserTypeToString(userTypeSet));
                }
            } else {
                ORM orm = ORM.create();
                // A brand-new user gets a generated long id as its number and no id, so
                // addOrUpdate takes it as an addition.
                dataMap.put("number", orm.genLongId("bos_user"));
            }
            UserServiceHelper.addOrUpdate(users);
        } else { //处理修改的情况
            // For a linked user the id is set, so addOrUpdate updates that user.
            addUser.setId(Long.parseLong(user.getPkValue().toString()));
            UserServiceHelper.addOrUpdate(users);
        }
        //修改启用停用
        if (user != null && !user.getBoolean("enable")) {
            Long userId = Long.parseLong(user.getPkValue().toString());
            enableUser(Collections.singletonList(userId), null);
        }
        updateLicense(users);
        return users.get(0);
    }

    /**
     * 修改许可
     *
     * @param users
     */
    private void updateLicense(List<UserParam> users) {
        long userId = users.get(0).getId();
        // An id of 0 means no user id was obtained, so no license is attempted.
        if (userId == 0) {
            return;
        }
        try {
            // A license failure is logged and does not roll back or fail the partner-user save.
            LicenseServiceHelper.addUser2LicGroupDif(userId);
        } catch (Exception e) {
            //用户有许可不影响业务伙伴用户的保存。
            LOG.error("BizPartnerUserSavePlugin.saveUser : " + userId, e);
        }
    }

    @Override
    public QFilter partnerFilter(Set<String> partnerIds, List<Object> ids) {
        // No partner filter is applied for this operation.
        return null;
    }

    /**
     * 这里不处理，返回空列表
     *
     * @param dbPartnerUserMap
     * @param selectPartnerUserMap
     * @return
     */
    @Override
    public List<DynamicObject> needUpdatePartnerUsers(Map<String, List<DynamicObject>> dbPartnerUserMap, Map<String, List<DynamicObject>> selectPartnerUserMap) {
        // No related partner users need updating on save.
        return Collections.emptyList();
    }


}
