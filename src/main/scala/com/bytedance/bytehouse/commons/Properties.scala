package com.bytedance.bytehouse.commons

object Properties {

  /** Driver properties: values are Strings, Booleans or Ints. */
  type PropertiesType = Map[String, Any]

  object PropertiesType {

    val empty: PropertiesType = Map.empty

    def apply(kvs: (String, Any)*): PropertiesType = Map(kvs: _*)

    /**
     * Unites the maps, later ones winning, except under `key`: there the non-blank values of all
     * maps are joined with commas, e.g. `a=1` and `b=2` give `a=1,b=2`.
     */
    def mergeStringValue(key: String, props: PropertiesType*): PropertiesType = {
      val values = props.flatMap(_.get(key)).map(String.valueOf).filter(_.nonBlank)
      val merged = props.foldLeft(empty)(_ ++ _) - key
      if (values.isEmpty) merged else merged + (key -> values.mkString(","))
    }
  }

}
