/*
 * Turns a JSON number back into a supply-demand category by scanning every constant and returning
 * the first whose getVal() equals the element read as an int.
 */
package cn.evmeza.api.biz.serialresult;

import cn.evmeza.model.SupplyDemand;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class SupplyDemandCategoryDeserializer implements JsonDeserializer<SupplyDemand.SupplyDemandCategory>{

	@Override
	public SupplyDemand.SupplyDemandCategory deserialize(JsonElement element, Type type,
			JsonDeserializationContext context) throws JsonParseException {
		SupplyDemand.SupplyDemandCategory[] categorys = SupplyDemand.SupplyDemandCategory.values();
		for(SupplyDemand.SupplyDemandCategory c: categorys){
			if(c.getVal()==element.getAsInt()){
				return c;
			}
		}
		// No constant matched, so the field comes out as null rather than raising a parse error.
		return null;
	}

}
