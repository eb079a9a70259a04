package edu.garsalio.ric.utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.ArrayUtils;

public final class CollectionUtilities {

	public static final byte[] EMPTY_BYTE_ARRAY = ArrayUtils.EMPTY_BYTE_ARRAY;
	public static final double[] EMPTY_DOUBLE_ARRAY = ArrayUtils.EMPTY_DOUBLE_ARRAY;
	public static final float[] EMPTY_FLOAT_ARRAY = ArrayUtils.EMPTY_FLOAT_ARRAY;
	public static final int[] EMPTY_INT_ARRAY = ArrayUtils.EMPTY_INT_ARRAY;
	public static final short[] EMPTY_SHORT_ARRAY = ArrayUtils.EMPTY_SHORT_ARRAY;
	public static final String[] EMPTY_STRING_ARRAY = ArrayUtils.EMPTY_STRING_ARRAY;

	private CollectionUtilities() {
	}

	public static String[] array(List<String> list) {
		return list.toArray(new String[list.size()]);
	}

	/**
	 * A null element throws NullPointerException, as unboxing does.
	 */
	public static double[] arrayDoubles(List<Double> list) {
		return ArrayUtils.toPrimitive(list.toArray(new Double[list.size()]));
	}

	public static float[] arrayFloats(List<Float> list) {
		return ArrayUtils.toPrimitive(list.toArray(new Float[list.size()]));
	}

	public static int[] arrayInts(List<Integer> list) {
		return ArrayUtils.toPrimitive(list.toArray(new Integer[list.size()]));
	}

	/**
	 * The first of several equal maxima wins; an empty or null array gives -1.
	 */
	public static int findIndexOfMax(int[] values) {
		int index = -1;
		if (values != null)
			for (int ctr = 0; ctr < values.length; ctr++)
				if (index == -1 || values[ctr] > values[index])
					index = ctr;
		return index;
	}

	/**
	 * The first key, in the map's iteration order, whose value equals value; null when none does.
	 */
	public static <K, V> K getKeyByValue(Map<K, V> map, V value) {
		for (Map.Entry<K, V> entry : map.entrySet())
			if (Objects.equals(entry.getValue(), value))
				return entry.getKey();
		return null;
	}

	/**
	 * A read-only copy of the items: later changes to a passed array do not show, and unlike
	 * List.of it holds nulls and answers contains(null).
	 */
	@SafeVarargs
	public static <T> List<T> immutable(T... items) {
		List<T> list = new ArrayList<T>(items.length);
		for (T item : items)
			list.add(item);
		return Collections.unmodifiableList(list);
	}

	public static boolean isEmpty(Object[] array) {
		return ArrayUtils.isEmpty(array);
	}

	public static boolean isNotEmpty(Object[] array) {
		return ArrayUtils.isNotEmpty(array);
	}

	public static boolean isNotEmpty(byte[] array) {
		return ArrayUtils.isNotEmpty(array);
	}

	public static boolean isNotEmpty(short[] array) {
		return ArrayUtils.isNotEmpty(array);
	}

	public static boolean isNotEmpty(int[] array) {
		return ArrayUtils.isNotEmpty(array);
	}

	public static boolean isNotEmpty(float[] array) {
		return ArrayUtils.isNotEmpty(array);
	}

}
