/*
 * Writes a supply-demand category into JSON as its getVal() number, the inverse of the category
 * deserializer's lookup.
 */
package cn.evmeza.api.biz.serialresult;

import cn.evmeza.model.SupplyDemand;

import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class SupplyDemandCategorySerializer implements JsonSerializer<SupplyDemand.SupplyDemandCategory>{

	@Override
	public JsonElement serialize(SupplyDemand.SupplyDemandCategory sdc, Type type, JsonSerializationContext context) {
		return context.serialize(sdc.getVal());
	}
}
