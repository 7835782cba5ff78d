/*
 * Jackson serializer that writes a Java class as its generated JSON Schema, using draft 2020-12
 * with the plain JSON preset, in place of the class itself.
 */
package com.valtevik.positron.utilities.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.github.victools.jsonschema.generator.OptionPreset;
import com.github.victools.jsonschema.generator.SchemaGenerator;
import com.github.victools.jsonschema.generator.SchemaGeneratorConfigBuilder;
import com.github.victools.jsonschema.generator.SchemaVersion;
import com.github.victools.jsonschema.module.jackson.JacksonModule;
import com.github.victools.jsonschema.module.jackson.JacksonOption;

import java.io.IOException;
import java.lang.reflect.Type;

public class ChatFunctionParametersSerializer extends JsonSerializer<Class<?>> {

  /**
   * With this module, properties marked required via JsonProperty appear in the schema's required
   * list.
   */
  private JacksonModule module = new JacksonModule(JacksonOption.RESPECT_JSONPROPERTY_REQUIRED);
  private SchemaGenerator schemaGenerator = new SchemaGenerator(new SchemaGeneratorConfigBuilder(SchemaVersion.DRAFT_2020_12, OptionPreset.PLAIN_JSON)
      .with(module)
      .build());

  @Override
  public void serialize(Class<?> value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
    // A null class is written as JSON null rather than as a schema.
    if (value == null) {
      gen.writeNull();
    } else {
      try {
        // Any failure from generation, including Errors, is rethrown as an unchecked exception
        // with the cause attached.
        gen.writeObject(schemaGenerator.generateSchema(value, new Type[0]));
      } catch (Throwable e) {
        throw new RuntimeException("Failed to generate JSON Schema", e);
      }
    }
  }

}
