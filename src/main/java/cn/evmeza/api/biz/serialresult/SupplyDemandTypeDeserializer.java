/*
 * Maps a JSON integer back to a supply-demand type with a linear search over values(), comparing
 * each getVal() to element.getAsInt().
 */
package cn.evmeza.api.biz.serialresult;

import cn.evmeza.model.SupplyDemand;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class SupplyDemandTypeDeserializer implements JsonDeserializer<SupplyDemand.SupplyDemandType> {

	@Override
	public SupplyDemand.SupplyDemandType deserialize(JsonElement element, Type type,
			JsonDeserializationContext context) throws JsonParseException {
		SupplyDemand.SupplyDemandType[] types = SupplyDemand.SupplyDemandType.values();
		for(SupplyDemand.SupplyDemandType t: types){
			if(t.getVal()==element.getAsInt()){
				return t;
			}
		}
		// An unknown code gives null, and callers must cope with that.
		return null;
	}
}
