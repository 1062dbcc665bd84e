// Stand-in for the host platform's PermItemHelper: the permission items the current user's admin groups hold, from the stored rows.
package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppInfo;
import kd.bos.permission.model.perm.PermItem;
import kd.bos.permission.model.perm.req.permitem.GetPlainPermItemListReq;
import kd.bos.standin.Rows;
import kd.bos.standin.Store;

public class PermItemHelper {

	private PermItemHelper() {
	}

	/**
	 * One item per {@code perm_admingroupfunperm} row of the current user's admin groups (app,
	 * entity number, permission item), with the app's and the item's numbers.
	 */
	public static List<PermItem> getPlainPermItemList(GetPlainPermItemListReq req) {
		Set<String> groups = Rows.adminGroupIdsOf(RequestContext.get().getCurrUserId());
		List<PermItem> items = new ArrayList<>();
		for (DynamicObject row : Store.rows("perm_admingroupfunperm")) {
			if (!groups.contains(String.valueOf(row.get("usergroup_id")))) {
				continue;
			}
			PermItem item = new PermItem();
			item.setAppId(row.getString("app_id"));
			AppInfo app = AppHelper.getMetaAppInfo(item.getAppId());
			item.setAppNumber(app == null ? null : app.getNumber());
			item.setEntityNumber(row.getString("entitynum_id"));
			item.setPermItemId(row.getString("permitem_id"));
			DynamicObject permItem = Rows.find("perm_permitem", item.getPermItemId());
			item.setPermItemNumber(permItem == null ? null : permItem.getString("number"));
			items.add(item);
		}
		return items;
	}
}
