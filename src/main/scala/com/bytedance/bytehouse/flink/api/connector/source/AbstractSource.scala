package com.bytedance.bytehouse.flink.api.connector.source

import org.apache.flink.api.common.typeinfo.TypeInformation
import org.apache.flink.api.connector.source.{Boundedness, Source, SourceSplit}
import org.apache.flink.api.java.typeutils.ResultTypeQueryable

/**
 * A bounded source that tells Flink the type of what it produces.
 */
abstract class AbstractSource[T, SplitT <: SourceSplit, EnumChkT](producedType: TypeInformation[T])
  extends Source[T, SplitT, EnumChkT] with ResultTypeQueryable[T] {

  override def getBoundedness: Boundedness = Boundedness.BOUNDED

  override def getProducedType: TypeInformation[T] = producedType
}
