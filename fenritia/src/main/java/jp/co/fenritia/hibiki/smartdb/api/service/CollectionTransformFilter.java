/*
 * transformFilter skips inputs for which prefilter is true, transforms the rest and drops outputs
 * for which postfilter is true. Both default hooks return false, so by default every element is
 * transformed and kept.
 */
package jp.co.fenritia.hibiki.smartdb.api.service;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

/**
 * Collectionの変換とフィルタリングを行います
 *
 * List<IN> -> List<OUT>, フィルタリング
 */
public abstract class CollectionTransformFilter<IN, OUT> {

	public boolean prefilter(IN in) {
		return false;
	}
	
	public boolean postfilter(OUT out) {
		return false;
	}
	
	public abstract OUT transform(IN in);
	
	public final List<OUT> transformFilter(List<IN> inlist) {
		// Null or empty input yields null, not an empty list, so callers must check for null.
		if (CollectionUtils.isEmpty(inlist)) {
			return null;
		}
		
		List<OUT> results = new ArrayList<OUT>();
		for (IN in : inlist) {
			if (prefilter(in)) {
				continue;
			} else {
				OUT out = transform(in);
				if (postfilter(out)) {
					continue;
				} else {
					results.add(out);
				}
			}
		}
		return results;
	}

}
