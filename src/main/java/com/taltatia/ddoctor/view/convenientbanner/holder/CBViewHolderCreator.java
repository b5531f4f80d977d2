/*
 * Factory interface: createHolder returns an instance of the generic Holder type.
 */
package com.taltatia.ddoctor.view.convenientbanner.holder;

/**
 * ViewHolder创建接口
 */
public interface CBViewHolderCreator<Holder> {
	Holder createHolder();
}
