/*
 * Cache key types taken from OprType's import and export values.
 */
package kd.opmc.epa.business.domain.indicator.imp.constant;

/**
 * 缓存Key类型
 */
public interface ImportCacheKeyType {
		public static final String IMPORT = OprType.IMPORT.getValue();
		public static final String EXPORT = OprType.EXPORT.getValue();
}
