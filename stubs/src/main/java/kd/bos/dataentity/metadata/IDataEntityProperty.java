// Stand-in for the host platform's IDataEntityProperty: a property of an entity type, with its display name.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {

	LocaleString getDisplayName();
}
