/*
 * Writes a Java class as a generated JSON Schema object wherever Jackson serializes a Class value,
 * and the mix-in attaches it to a getSchema() property; one generator per serializer instance is
 * reused for every call.
 */
package com.valtevik.positron.utilities.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.github.victools.jsonschema.generator.Option;
import com.github.victools.jsonschema.generator.OptionPreset;
import com.github.victools.jsonschema.generator.SchemaGenerator;
import com.github.victools.jsonschema.generator.SchemaGeneratorConfigBuilder;
import com.github.victools.jsonschema.generator.SchemaVersion;
import com.github.victools.jsonschema.module.jackson.JacksonModule;
import com.github.victools.jsonschema.module.jackson.JacksonOption;

import java.io.IOException;

/**
 * Serializer for java classes of  the response format schema. 
 *
 */
public class ResponseFormatSchemaSerializer extends JsonSerializer<Class<?>> {
  private JacksonModule module = new JacksonModule(JacksonOption.RESPECT_JSONPROPERTY_REQUIRED);
  
  /**
   * Targets draft 2020-12 with plain JSON output, and object schemas get additionalProperties
   * false by default.
   */
  private SchemaGenerator schemaGenerator = new SchemaGenerator(new SchemaGeneratorConfigBuilder(
      SchemaVersion.DRAFT_2020_12, OptionPreset.PLAIN_JSON).with(module)
          .with(Option.FORBIDDEN_ADDITIONAL_PROPERTIES_BY_DEFAULT).build());
 

  
  @Override
  public void serialize(Class<?> value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
    // A null class becomes JSON null instead of a schema.
    if (value == null) {
      gen.writeNull();
    } else {
      // Any Throwable, including an IOException from writing, is rethrown as an unchecked
      // RuntimeException.
      try {
        gen.writeObject(schemaGenerator.generateSchema(value));
      } catch (Throwable e) {
        throw new RuntimeException("Failed to generate JSON Schema", e);
      }
    }
    
    
  }

}
