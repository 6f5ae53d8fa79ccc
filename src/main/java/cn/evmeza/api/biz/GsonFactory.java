/*
 * Builds a new Gson on every call. It converts SupplyDemand's category and type values through the
 * registered custom serializers and deserializers, and it writes null fields instead of leaving
 * them out. Callers therefore get a separate instance each time.
 */
package cn.evmeza.api.biz;

import cn.evmeza.api.biz.serialresult.SupplyDemanTypeSerializer;
import cn.evmeza.api.biz.serialresult.SupplyDemandCategoryDeserializer;
import cn.evmeza.api.biz.serialresult.SupplyDemandCategorySerializer;
import cn.evmeza.api.biz.serialresult.SupplyDemandTypeDeserializer;
import cn.evmeza.model.SupplyDemand;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class GsonFactory
{
	public static Gson getSupplyDemandGson() 
	{
		return new GsonBuilder()
		.registerTypeAdapter(SupplyDemand.SupplyDemandCategory.class, new SupplyDemandCategoryDeserializer())
		.registerTypeAdapter(SupplyDemand.SupplyDemandCategory.class, new SupplyDemandCategorySerializer())
		.registerTypeAdapter(SupplyDemand.SupplyDemandType.class, new SupplyDemandTypeDeserializer())
		.registerTypeAdapter(SupplyDemand.SupplyDemandType.class, new SupplyDemanTypeSerializer())
		.serializeNulls().create();
	}

}
