/*
 * Serializes a supply-demand type as its numeric value by handing getVal() to the Gson context, so
 * JSON carries a number instead of the enum constant name.
 */
package cn.evmeza.api.biz.serialresult;

import cn.evmeza.model.SupplyDemand;

import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class SupplyDemanTypeSerializer implements JsonSerializer<SupplyDemand.SupplyDemandType> {

	@Override
	public JsonElement serialize(SupplyDemand.SupplyDemandType sdt, Type type,
			JsonSerializationContext context) {
		return context.serialize(sdt.getVal());
	}

}
