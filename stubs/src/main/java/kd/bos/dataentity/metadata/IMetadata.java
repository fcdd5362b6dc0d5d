// Stand-in for the platform's IMetadata: a named piece of entity metadata.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IMetadata {

    String getName();

    String getAlias();

    LocaleString getDisplayName();
}
