/*
 * Checks business-partner user rows before they are saved, reporting errors per row and rewriting
 * some field values on the rows. validate runs its steps in a fixed order. First, stored rows are
 * checked for a changed type or partner. Next, rows with no partner or that repeat an earlier row
 * are dropped from the validated set, enabled users whose phone or email matches a row fill empty
 * user fields, and stored partner-user rows for the involved partners are loaded. Each remaining
 * row that has a type then goes through type, email, existing-user, administrator and staff
 * checks. These checks share maps that the earlier steps fill: stored rows per partner, the stored
 * and imported administrator per partner, and a staff flag per user id.
 */
package kd.bos.permission.opplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.base.utils.user.UserUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.sec.user.utils.UserOperationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * The inherited entityKey, dataEntities and addErrorMessage carry the rows being saved and collect
 * the per-row errors raised below.
 */
public class BizPartnerUserSaveValidator extends AbstractValidator {

    private static final Log LOGGER = LogFactory.getLog(BizPartnerUserSaveValidator.class);
    /**
     * Entity key of the partner-user records, read both in validateFields and in
     * getBizPartnerUserFromDb.
     */
    private static final String MAINENTITY_BIZPARTNERUSER = "bos_bizpartneruser";
    // 类型
    private static final String PROP_TYPE = "type";
    // 商务伙伴
    private static final String PROP_BIZPARTNER = "bizpartner";
    // 用户
    private static final String PROP_USER = "user";
    // 管理员
    private static final String PROP_ISADMIN = "isadmin";
    // 手机号
    private static final String PROP_PHONE = "phone";
    // 邮箱
    private static final String PROP_EMAIL = "email";
    // 查询字段
    private static final String SELECT_FIELDS =
            "id,bizpartner.id,bizpartner,user.name,user.id,user.phone,user.email,user.usertypes,user.usertypes.fbasedataid,isadmin,enable";
    /**
     * Resource project id passed to every ResManager.loadKDString call here, so each message
     * resolves from the same resource set.
     */
    private static final String SYSTEM_TYPE = "bos-permission-opplugin";

    @Override
    public void validate() {
        // Runs on the full, unfiltered row set, so rows that validateCurrentData later drops still
        // get type and partner change errors.
        validateFields();
        // A single model is shared across the steps, and each one moves it with setRowContext
        // before reading a row's values.
        RowDataModel rowDataModel = new RowDataModel(entityKey, getValidateContext().getSubEntityType());
        Set<Long> currentPartnerIds = new HashSet<>(16);
        Set<Long> changeUserIds = new HashSet<>(16);
        Map<Long, DynamicObject> adminPartnerMapFromImport = new HashMap<>(16);
        // Keyed by the same property names that are used to read the row fields, so
        // validateCurrentData and the user lookup can share the keys.
        Map<String, Set<String>> phoneAndEmailMap = new HashMap<>(2);
        phoneAndEmailMap.put(PROP_EMAIL, new HashSet<>());
        phoneAndEmailMap.put(PROP_PHONE, new HashSet<>());
        // 校验当前数据，过滤重复数据
        validateCurrentData(rowDataModel, currentPartnerIds, adminPartnerMapFromImport, phoneAndEmailMap);
        // 根据手机号与邮箱查询已启用的用户，并且放入map中
        Map<String, DynamicObject> dbPartnerUsersFromPhoneAndEmail = getBizPartnerUserFromPhoneAndEmail(phoneAndEmailMap);
        // 用已存用户的手机号与邮箱信息填充录入账号
        addUser(rowDataModel, dbPartnerUsersFromPhoneAndEmail, changeUserIds);
        // Filled by getBizPartnerUserFromDb with the stored administrator row per partner id and
        // the staff flag per user id.
        Map<Long, DynamicObject> adminPartnerMapFromDb = new HashMap<>(16);
        Map<Long, Boolean> userStaffMap = new HashMap<>(16);
        // 根据商务伙伴查询已存的商务伙伴用户
        Map<Long, List<DynamicObject>> dbPartnerUsers  =
                getBizPartnerUserFromDb(currentPartnerIds, changeUserIds, adminPartnerMapFromDb, userStaffMap);
        // 从缓存中加载用户类型
        Map<Object, DynamicObject> userTypeCache = BusinessDataServiceHelper.loadFromCache("bos_usertype", new QFilter[0]);
        // Ids of every cached user type; typeValidate rejects any type id not among them.
        Set<Object> userTypeIdSet = userTypeCache.keySet();
        for (ExtendedDataEntity rowDataEntity : getDataEntities()) {
            DynamicObject partnerUser = rowDataEntity.getDataEntity();
            rowDataModel.setRowContext(partnerUser);
            Object types = rowDataModel.getValue(PROP_TYPE);
            // Rows with a null type skip every per-row check, including the administrator and
            // staff checks.
            if (!Objects.isNull(types)) {
                typeValidate(userTypeIdSet, rowDataEntity, types);
                emailValidate(rowDataEntity, rowDataModel);
                existPartnerValidate(rowDataModel, rowDataEntity, dbPartnerUsers, dbPartnerUsersFromPhoneAndEmail);
                // Runs after existPartnerValidate and typeValidate, and validateUserType may
                // overwrite the type that typeValidate has just normalized.
                adminPartnerValidate(adminPartnerMapFromDb, adminPartnerMapFromImport, rowDataModel, rowDataEntity, dbPartnerUsers);
                validateUserType(rowDataEntity, userStaffMap);
            }
        }
    }

    /**
     * 添加用户
     *
     * @param rowDataModel
     * @param dbPartnerUsersFromPhoneAndEmail
     * @param changeUserIds
     */
    private void addUser(RowDataModel rowDataModel, Map<String, DynamicObject> dbPartnerUsersFromPhoneAndEmail,
                         Set<Long> changeUserIds) {
        // Phone is tried before email, so when a row's phone and email belong to different enabled
        // users, the phone's user wins. A missed lookup stores null, which lets the email lookup
        // still run.
        for (int i = 0; i < dataEntities.length; i++) {
            rowDataModel.setRowContext(this.dataEntities[i].getDataEntity());
            String phone = (String) rowDataModel.getValue(PROP_PHONE);
            String email = (String) rowDataModel.getValue(PROP_EMAIL);
            if (rowDataModel.getValue(PROP_USER) == null && StringUtils.isNotEmpty(phone)) {
                rowDataModel.setValue(PROP_USER, dbPartnerUsersFromPhoneAndEmail.get(phone));
            }
            if (rowDataModel.getValue(PROP_USER) == null && StringUtils.isNotEmpty(email)) {
                rowDataModel.setValue(PROP_USER, dbPartnerUsersFromPhoneAndEmail.get(email));
            }
            Object user = rowDataModel.getValue(PROP_USER);
            // Ids gathered here feed the stored-row query, which fetches rows for these users as
            // well as administrator rows.
            if (user != null) {
                Long userId = (Long) (((DynamicObject) user).getPkValue());
                changeUserIds.add(userId);
            }
        }
    }

    /**
     * 校验不可修改的字段
     */
    private void validateFields() {
        List<Long> ids = new ArrayList<>(this.dataEntities.length);
        Map<Long, ExtendedDataEntity> dataEntityById = new HashMap<>(this.dataEntities.length);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject object = dataEntity.getDataEntity();
            // Only rows loaded from the database are compared; new rows have no stored type or
            // partner to differ from.
            if (Boolean.TRUE.equals(object.getDataEntityState().getFromDatabase())) {
                ids.add(object.getLong("id"));
                dataEntityById.put(object.getLong("id"), dataEntity);
            }
        }
        // If every row is new, the cache is never queried.
        if (CollectionUtils.isEmpty(ids)) {
            return;
        }
        QFilter idFilter = new QFilter("id", "in", ids);
        QFilter[] filters = {idFilter};
        Map<Object, DynamicObject> bizPartnerUserTypes =
                BusinessDataServiceHelper.loadFromCache(MAINENTITY_BIZPARTNERUSER, "usertype,bizpartner", filters);
        for (Map.Entry<Object, DynamicObject> entry : bizPartnerUserTypes.entrySet()) {
            String userType = entry.getValue().getString("usertype");
            DynamicObject bizPartner = entry.getValue().getDynamicObject("bizpartner");
            // Cache keys are Objects, so each key is turned into a Long through its string form to
            // find the row it was loaded for.
            ExtendedDataEntity dataEntity = dataEntityById.get(Long.parseLong(entry.getKey().toString()));
            // The stored type string must equal the type derived from the row now; any difference,
            // even just in format, raises the error.
            if (!userType.equals(BizPartnerUserUtils.getUserType(dataEntity.getDataEntity()))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("不允许修改类型。", "BizPartnerUserSaveValidator_14", SYSTEM_TYPE, new Object[0]));
            }
            // Compared by id only; a row whose partner was cleared is reported as missing its partner
            // later.
            if (dataEntity.getDataEntity().getDynamicObject("bizpartner") != null
                    && bizPartner.getLong("id") != dataEntity.getDataEntity().getDynamicObject("bizpartner").getLong("id")) {
                addErrorMessage(dataEntity, ResManager.loadKDString("不允许修改商务伙伴。", "BizPartnerUserSaveValidator_15", SYSTEM_TYPE, new Object[0]));
            }
        }
    }

    private Map<String, DynamicObject> getBizPartnerUserFromPhoneAndEmail(Map<String, Set<String>> phoneAndEmailMap) {
        HashMap<String, DynamicObject> result = new HashMap<>();
        Set<String> phoneSet = phoneAndEmailMap.get(PROP_PHONE);
        Set<String> emailSet = phoneAndEmailMap.get(PROP_EMAIL);
        QFilter qFilter = null;
        // The two sets are joined with OR, so a user matching either a phone or an email is
        // loaded.
        if (!CollectionUtils.isEmpty(phoneSet)) {
            qFilter = new QFilter(PROP_PHONE, "in", phoneSet);
        }
        if (!CollectionUtils.isEmpty(emailSet)) {
            if (qFilter == null) {
                qFilter = new QFilter(PROP_EMAIL, "in", emailSet);
            } else {
                qFilter.or(new QFilter(PROP_EMAIL, "in", emailSet));
            }
        }
        // With no phone and no email on any row, no query runs and the map stays empty.
        if (qFilter == null) {
            return result;
        }
        // Only enabled users are returned, so a disabled user is never filled into a row.
        QFilter enableQFilter = new QFilter("enable", "=", "1");
        DynamicObject[] users = BusinessDataServiceHelper.load("bos_user", "id,usertypes,phone,email,enable",
                new QFilter[]{qFilter, enableQFilter});
        // Phones and emails share one key space, so if one user's email equals another user's
        // phone, whichever user is read later replaces the earlier one.
        for (DynamicObject user : users) {
            String phone = user.getString(PROP_PHONE);
            String email = user.getString(PROP_EMAIL);
            if (StringUtils.isNotEmpty(phone)) {
                result.put(phone, user);
            }
            if (StringUtils.isNotEmpty(email)) {
                result.put(email, user);
            }
        }
        return result;
    }

    /**
     * 校验员工与内/外部商务伙伴
     *
     * @param rowDataEntity
     * @param userStaffMap
     */
    private void validateUserType(ExtendedDataEntity rowDataEntity, Map<Long, Boolean> userStaffMap) {
        DynamicObject partnerUser = rowDataEntity.getDataEntity();
        // 职员类型id
        Long staffTypeId = 1L;
        boolean internalPartner = BizPartnerUserUtils.isInternalPartner(partnerUser);
        boolean isStaff ;
        // A loaded user object is checked directly. A bare id falls back to the flag collected
        // from stored rows, and an id missing there counts as non-staff.
        if (partnerUser.get("user") instanceof DynamicObject) {
            isStaff = UserUtils.checkUserType(partnerUser.getDynamicObject("user"), staffTypeId);
        } else {
            isStaff = userStaffMap.getOrDefault(partnerUser.getLong("user"), false);
        }
        // An internal partner with a staff user, or an external partner with a non-staff user,
        // passes; the other two combinations are errors.
        if (internalPartner && !isStaff) {
            addErrorMessage(rowDataEntity, ResManager.loadKDString("当前用户不是职员，不能选择内部商务伙伴，" + "请先添加为“职员”或者修改“商务伙伴”。", "BizPartnerUserSaveValidator_0", SYSTEM_TYPE, new Object[0]));
        } else if (!internalPartner && isStaff) {
            addErrorMessage(rowDataEntity, ResManager.loadKDString("当前人员为内部职员，请重新选择设置了“内部业务单元”的“商务伙伴”。", "BizPartnerUserSaveValidator_1", SYSTEM_TYPE, new Object[0]));
        } else {
            // The type is only rewritten when the partner kind and the staff status agree.
            partnerUser.set(PROP_TYPE, BizPartnerUserUtils.getUserType(partnerUser, internalPartner, isStaff));
        }
    }

    /**
     * 商务伙伴管理员校验
     * 一个商务伙伴只能有一个管理员（isadmin=true）,只有导入里出现管理员用户时，
     * 该商务伙伴下其余用户不能设为管理员，存在管理员用户时，其余人员都不能设为管理员
     */
    private void adminPartnerValidate(Map<Long, DynamicObject> adminPartnerMapFromDb,
                                      Map<Long, DynamicObject> adminPartnerMapFromImport, RowDataModel rowDataModel,
                                      ExtendedDataEntity rowDataEntity, Map<Long, List<DynamicObject>> dbPartnerUsers) {
        DynamicObject bizPartner = (DynamicObject) rowDataModel.getValue(PROP_BIZPARTNER);
        // 商务伙伴id
        Long bizPartnerId = (Long) bizPartner.getPkValue();
        // 是否是管理员
        Boolean isAdmin = (Boolean) rowDataModel.getValue(PROP_ISADMIN);
        // 数据库中存在管理员
        DynamicObject adminPartnerUser = adminPartnerMapFromDb.get(bizPartnerId);
        // Example: partner 5 has stored administrator row 100 and the current row is 100 with
        // isadmin false. The id check below then clears this flag, because the row being demoted
        // is that administrator.
        boolean existAdminFromDb = null != adminPartnerUser;
        // 当前数据id
        Long bizpartnerUserId = (Long) rowDataEntity.getDataEntity().getPkValue();
        // 数据库存在管理员，导入数据不为管理员
        if (Boolean.TRUE.equals(existAdminFromDb && !isAdmin)) {
            // 判断前端导入的数据id和数据库查询的是否一致,如果一致则该账号在当前商务伙伴下不是管理员。
            if (bizpartnerUserId.equals(adminPartnerUser.getLong("id"))) {
                existAdminFromDb = false;
            }
        }
        boolean existAdminFromImport = null != adminPartnerMapFromImport.get(bizPartnerId);
        // 如果当前数据为非管理员用户，并且业务前不存在管理员数据，在前端也没有对当前数据库设置管理员，则无法保存数据。
        if (Boolean.TRUE.equals(!existAdminFromDb && !isAdmin) && !existAdminFromImport) {
            addErrorMessage(rowDataEntity, ResManager.loadKDString("商务伙伴需先设置一个管理员。", "BizPartnerUserSaveValidator_2", SYSTEM_TYPE, new Object[0]));
            return;
        }
        // 如果为职员中导入数据，则不验证是否存在管理员
        if ("1".equals(getIsAdminFlag())) {
            existAdminFromDb = false;
        }
        // 当前商务伙伴存在管理员，且当前数据为管理员用户
        if (Boolean.TRUE.equals(existAdminFromDb && isAdmin)) {
            // Another row marked administrator for a partner that already has a stored
            // administrator is refused. Re-saving that same administrator row passes.
            if (!bizpartnerUserId.equals(adminPartnerUser.getLong("id"))) {
                // 判断数据库和当前数据是否为一致用户，如果不一致，则无法保存数据。
                addErrorMessage(rowDataEntity, ResManager.loadKDString("该商务伙伴已存在一个管理员。", "BizPartnerUserSaveValidator_3", SYSTEM_TYPE, new Object[0]));
                return;
            }
        }
        // Example: stored administrator row 100 for partner 5 is imported with isadmin false while
        // row 200 of partner 5 is marked administrator. The first check passes because row 200 is
        // imported as administrator, but this check still refuses demoting row 100.
        if (!isNewPartnerUser(dbPartnerUsers.get(bizPartnerId), rowDataEntity)) {
            Object currentPk = rowDataEntity.getBillPkId();
            // 保证商务伙伴下至少有一个管理员
            if (adminPartnerUser != null && currentPk.equals(adminPartnerUser.getPkValue()) && Boolean.TRUE.equals(!isAdmin)) {
                addErrorMessage(rowDataEntity, ResManager.loadKDString("该商务伙伴下必须存在一个管理员。", "BizPartnerUserSaveValidator_4", SYSTEM_TYPE, new Object[0]));
            }
        }
    }

    /**
     * 是否是职员管理导入
     * @return
     */
    private String getIsAdminFlag() {
        // Default used when the option cannot be read; any exception is logged as a warning and
        // not rethrown.
        String isAdminFlag = "0";
        try {
            isAdminFlag =  this.getOption().getVariableValue("isAdmin");
        } catch (Exception e) {
            LOGGER.warn(ResManager.loadKDString("获取管理员标识信息异常", "BizPartnerUserSaveValidator_13", SYSTEM_TYPE, new Object[0]), e);
        }
        return isAdminFlag;
    }

    /**
     * 校验当前数据，过滤重复数据
     */
    private void validateCurrentData(RowDataModel rowDataModel, Set<Long> currentPartnerIds,
                                     Map<Long, DynamicObject> adminPartnerMapFromImport, Map<String,Set<String>> phoneAndEmailMap) {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        // Marks dropped rows by index. A marked row is neither rechecked in the outer loop nor
        // compared again as a later duplicate.
        boolean[] removeIndex = new boolean[dataEntities.length];
        // 过滤商务伙伴和手机邮箱都重复的数据
        for (int i = 0; i < dataEntities.length; i++) {
            if (!removeIndex[i]) {
                ExtendedDataEntity rowDataEntity = dataEntities[i];
                rowDataModel.setRowContext(rowDataEntity.getDataEntity());
                DynamicObject bizPartner = (DynamicObject) rowDataModel.getValue(PROP_BIZPARTNER);
                if (bizPartner == null) {
                    addErrorMessage(rowDataEntity, ResManager.loadKDString("商务伙伴字段值不能为空。", "BizPartnerUserSaveValidator_5", SYSTEM_TYPE, new Object[0]));
                    // Rows without a partner get an error and are removed, so later steps can read
                    // the partner without a null check.
                    removeIndex[i] = true;
                } else {
                    filterRepetitionData(rowDataModel, dataEntities, removeIndex, i, bizPartner);
                }
            }
        }
        // Second pass over the kept rows only: it collects partner ids, non-empty phones and
        // emails, and the partners that have an imported administrator.
        List<ExtendedDataEntity> extendedDataEntities = new ArrayList<>(dataEntities.length);
        for (int i = 0; i < dataEntities.length; i++) {
            if (!removeIndex[i]) {
                rowDataModel.setRowContext(dataEntities[i].getDataEntity());
                DynamicObject bizPartner = (DynamicObject) rowDataModel.getValue(PROP_BIZPARTNER);
                Long bizPartnerId = (Long) bizPartner.getPkValue();
                currentPartnerIds.add(bizPartnerId);
                String email = rowDataModel.getValue(PROP_EMAIL).toString();
                String phone = rowDataModel.getValue(PROP_PHONE).toString();
                if(StringUtils.isNotEmpty(email)) {
                    phoneAndEmailMap.get(PROP_EMAIL).add(email);
                }
                if(StringUtils.isNotEmpty(phone)) {
                    phoneAndEmailMap.get(PROP_PHONE).add(phone);
                }
                if (Boolean.TRUE.equals(rowDataModel.getValue(PROP_ISADMIN))) {
                    adminPartnerMapFromImport.put(bizPartnerId, bizPartner);
                }
                extendedDataEntities.add(dataEntities[i]);
            }
        }
        // Replaces the validated set, so the per-row checks in validate see only the kept rows.
        setDataEntities(extendedDataEntities.toArray(new ExtendedDataEntity[]{}));
    }

    /**
     * 过滤重复的数据
     *
     * @param rowDataModel
     * @param dataEntities
     * @param removeIndex
     * @param i
     * @param bizPartner
     */
    private void filterRepetitionData(RowDataModel rowDataModel, ExtendedDataEntity[] dataEntities, boolean[] removeIndex,
                                      int i, DynamicObject bizPartner) {
        Long bizPartnerId = (Long) bizPartner.getPkValue();
        String email = (String) rowDataModel.getValue(PROP_EMAIL);
        String phone = (String) rowDataModel.getValue(PROP_PHONE);
        // Only rows after i are compared, so within each duplicate group the first row is kept and
        // the later ones are flagged.
        for (int j = i + 1; j < dataEntities.length; j++) {
            if (Boolean.TRUE.equals(!removeIndex[j])) {
                // A separate model reads row j, so the caller's model stays on row i.
                RowDataModel dataModel = new RowDataModel(entityKey, getValidateContext().getSubEntityType());
                ExtendedDataEntity dataEntity = dataEntities[j];
                dataModel.setRowContext(dataEntity.getDataEntity());
                DynamicObject partner = (DynamicObject) dataModel.getValue(PROP_BIZPARTNER);
                if (null == partner) {
                    addErrorMessage(dataEntity,ResManager.loadKDString("商务伙伴字段值不能为空。", "BizPartnerUserSaveValidator_5", SYSTEM_TYPE, new Object[0]));
                    // Marked here so the outer loop in validateCurrentData does not report the
                    // same missing partner a second time.
                    removeIndex[j] = true;
                } else {
                    Long partnerId = (Long) partner.getPkValue();
                    String partnerEmail = (String) dataModel.getValue(PROP_EMAIL);
                    String partnerPhone = (String) dataModel.getValue(PROP_PHONE);
                    boolean sameEmail = StringUtils.isNotEmpty(partnerEmail) && partnerEmail.equals(email);
                    boolean samePhone = StringUtils.isNotEmpty(partnerPhone) && partnerPhone.equals(phone);
                    // Example: rows partner 5 with email a@x and partner 5 with email a@x plus a
                    // phone give a duplicate; the same email under partner 6 does not. An empty
                    // value on the later row never matches.
                    boolean isRepetition = partnerId.equals(bizPartnerId) && (sameEmail || samePhone);
                    // 判断商务伙伴id相同，并且手机号或邮箱相同则为重复数据
                    if (Boolean.TRUE.equals(isRepetition)) {
                        removeIndex[j] = true;
                        addErrorMessage(dataEntity, ResManager.loadKDString("该用户在当前商务伙伴下已存在。", "BizPartnerUserSaveValidator_7", SYSTEM_TYPE, new Object[0]));
                    }
                }
            }
        }
    }

    /**
     * 是否存在商务伙伴用户，如果已存在则填充原用户在数据中
     *
     * @param rowDataModel
     * @param rowDataEntity
     * @param dbPartnerUsers
     * @param dbPartnerUsersFromPhoneAndEmail
     */
    private void existPartnerValidate(RowDataModel rowDataModel, ExtendedDataEntity rowDataEntity,   Map<Long, List<DynamicObject>>dbPartnerUsers,
                                      Map<String, DynamicObject> dbPartnerUsersFromPhoneAndEmail) {
        DynamicObject bizPartner = (DynamicObject) rowDataModel.getValue(PROP_BIZPARTNER);
        Long bizPartnerId = (Long) bizPartner.getPkValue();
        List<DynamicObject> partnerUsers = dbPartnerUsers.get(bizPartnerId);
        // Only new rows are matched against stored users; a stored row being re-saved is left
        // alone.
        if (!isNewPartnerUser(partnerUsers, rowDataEntity)) {
            return;
        }
        DynamicObject user = (DynamicObject) rowDataModel.getValue(PROP_USER);
        String phone = (String) rowDataModel.getValue(PROP_PHONE);
        String email = (String) rowDataModel.getValue(PROP_EMAIL);
        // The list holds only enabled stored rows fetched by getBizPartnerUserFromDb, which are
        // administrator rows or rows whose user was collected in addUser.
        if (!CollectionUtils.isEmpty(partnerUsers)) {
            for (DynamicObject partnerUser : partnerUsers) {
                Long dbUserId = partnerUser.getLong("user.id");
                // A matching user, or below a matching phone or email, resets the row's user to
                // the stored user id, reports the row, and stops at the first match.
                if (Objects.nonNull(user) && user.getPkValue().equals(dbUserId)) {
                    rowDataModel.setValue(PROP_USER, dbUserId);
                    addErrorMessage(rowDataEntity, ResManager.loadKDString("该用户在当前商务伙伴下已存在。", "BizPartnerUserSaveValidator_7", SYSTEM_TYPE, new Object[0]));
                    return;
                }
                boolean samePhone = StringUtils.isNotEmpty(phone) && phone.equals(partnerUser.getString("user.phone"));
                boolean sameEmail = StringUtils.isNotEmpty(email) && email.equals(partnerUser.getString("user.email"));
                if (samePhone || sameEmail) {
                    rowDataModel.setValue(PROP_USER, dbUserId);
                    addErrorMessage(rowDataEntity, ResManager.loadKDString("该用户在当前商务伙伴下已存在。", "BizPartnerUserSaveValidator_7", SYSTEM_TYPE, new Object[0]));
                    return;
                }
            }
        }
    }

    /**
     * 判断是新建用户还是原有用户
     * @param dbPartnerUsers
     * @param rowDataEntity
     * @return
     */
    private boolean isNewPartnerUser(List<DynamicObject> dbPartnerUsers, ExtendedDataEntity rowDataEntity) {
        Object curPkValue = rowDataEntity.getBillPkId();
        // A row counts as new when the partner has no stored rows, when its id is 0, or when its
        // id matches none of the stored row ids.
        if (!CollectionUtils.isEmpty(dbPartnerUsers) && !curPkValue.equals(0L)) {
            for (DynamicObject partnerUser : dbPartnerUsers) {
                if (curPkValue.equals(partnerUser.getLong("id"))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 校验邮箱
     *
     * @param rowDataEntity
     * @param rowDataModel
     */
    private void emailValidate(ExtendedDataEntity rowDataEntity, RowDataModel rowDataModel) {
        String email = (String) rowDataModel.getValue(PROP_EMAIL);
        // An empty email passes; only a non-empty one has to have a valid format.
        if (StringUtils.isNotEmpty(email) && !UserOperationUtils.isEmail(email)) {
            addErrorMessage(rowDataEntity, ResManager.loadKDString("邮箱格式不正确。", "BizPartnerUserSaveValidator_8", SYSTEM_TYPE, new Object[0]));
        }
    }

    /**
     * 校验类型
     * 类型不能超过5种
     * 不存在“机器人”或“管理员”
     * 规范化录入的类型字段值
     *
     * @param userTypeIdSet
     * @param rowDataEntity
     * @param userType
     */
    private void typeValidate(Set<Object> userTypeIdSet, ExtendedDataEntity rowDataEntity, Object userType) {
        // Example: "1,,3" splits into "1", "" and "3"; the empty part is skipped, two ids are
        // counted, and ",1,3," is written back as the normalized type.
        String[] types = userType.toString().split(",");
        StringBuilder validateType = new StringBuilder();
        validateType.append(',');
        int count = 0;
        for (String type : types) {
            if (!StringUtils.isEmpty(type)) {
                Long typeId = null;
                try {
                    typeId = Long.valueOf(type);
                    validateType.append(typeId).append(',');
                } catch (Exception e) {
                    LOGGER.error(String.format(ResManager.loadKDString("类型解析异常，传入类型id为：%s", "BizPartnerUserSaveValidator_16", SYSTEM_TYPE, new Object[0]),type),e);
                }
                if (typeId != null) {
                    count++;
                    // Ids 6 and 7 get the robot-or-administrator message. Each error here returns
                    // at once, so the normalized value is not written for that row.
                    if("6".equals(typeId.toString()) || "7".equals(typeId.toString())) {
                        addErrorMessage(rowDataEntity, ResManager.loadKDString("商务伙伴用户类型不允许设为机器人或管理员。", "BizPartnerUserSaveValidator_9", SYSTEM_TYPE, new Object[0]));
                        return;
                    }
                    // The check runs as each id is counted, so the sixth valid id raises the
                    // error.
                    if (count > 5) {
                        addErrorMessage(rowDataEntity, ResManager.loadKDString("“类型”不能超过5种，请重新选择。", "BizPartnerUserSaveValidator_10", SYSTEM_TYPE, new Object[0]));
                        return;
                    }
                    if (!userTypeIdSet.contains(typeId)) {
                        addErrorMessage(rowDataEntity, ResManager.loadKDString("类型字段值有误。", "BizPartnerUserSaveValidator_11", SYSTEM_TYPE, new Object[0]));
                        return;
                    }
                }
            }
        }
        // When no id parses, the error is added and "," is still written as the type.
        if (count <= 0) {
            addErrorMessage(rowDataEntity, ResManager.loadKDString("类型字段请至少选中一种。", "BizPartnerUserSaveValidator_12", SYSTEM_TYPE, new Object[0]));
        }
        rowDataEntity.setValue(PROP_TYPE, validateType.toString());
    }

    /**
     * 获取已存商务伙伴中用户信息
     *
     * @param currentPartnerIds
     * @param currentUserIds
     * @param adminPartnerMap
     * @param staffMap
     * @return
     */
    private Map<Long, List<DynamicObject>> getBizPartnerUserFromDb(Set<Long> currentPartnerIds, Set<Long> currentUserIds,
                                                                   Map<Long, DynamicObject> adminPartnerMap, Map<Long, Boolean> staffMap) {
        // With no partner ids, an empty map is returned and the caller's admin and staff maps stay
        // empty.
        if (CollectionUtils.isEmpty(currentPartnerIds)) {
            return Collections.emptyMap();
        }
        Map<Long, List<DynamicObject>> partnerUserMap = new HashMap<>(16);
        QFilter filter = new QFilter("bizpartner", "in", currentPartnerIds);
        QFilter adminFilter = new QFilter("isadmin", "=", true);
        QFilter userQFilter = new QFilter(PROP_USER, "in", currentUserIds);
        adminFilter.or(userQFilter);
        // The result is partner in the set AND (isadmin true OR user in the collected ids), so
        // non-administrator rows of users that are not in these rows are not fetched.
        filter.and(adminFilter);
        DynamicObjectCollection collection =
                QueryServiceHelper.query(MAINENTITY_BIZPARTNERUSER, SELECT_FIELDS, filter.toArray());
        for (DynamicObject dynamicObject : collection) {
            Long partnerId = dynamicObject.getLong("bizpartner.id");
            // A list is created even for a partner whose fetched rows are all disabled, so that
            // partner gets an empty list.
            List<DynamicObject> partnerUsers = partnerUserMap.computeIfAbsent(partnerId, k -> new ArrayList<>(10));
            if (Boolean.TRUE.equals(dynamicObject.getBoolean("enable"))) {
                partnerUsers.add(dynamicObject);
            }
            // Disabled rows still register as the partner's administrator and still feed the staff
            // map. If a partner has several administrator rows, the last one read is kept.
            if (Boolean.TRUE.equals(dynamicObject.getBoolean("isadmin"))) {
                adminPartnerMap.put(partnerId, dynamicObject);
            }
            Long userID = dynamicObject.getLong("user.id");
            Long userType = dynamicObject.getLong("user.usertypes.fbasedataid");
            boolean isStaff = userType.equals(1L);
            boolean alreadyStaff = staffMap.getOrDefault(userID,false);
            // Once a user is marked staff the flag stays set, so a user read on several rows is
            // staff if any of them carries type 1. For example, types 3 then 1 give false, then
            // true.
            if (!alreadyStaff) {
                staffMap.put(userID, isStaff);
            }
        }
        return partnerUserMap;
    }
}
