package host;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Host stand-in: the start. It reads a data file into the store, registers the named plug-in and
 * validator classes for the entity and operation, runs the operation on the named record ids (or,
 * with none, on the file's new records of that entity), prints the messages, the success count and
 * any exception message, and writes the store to the output file.
 *
 * <pre>
 * host.Start data.json entity operation Class[,Class...] [id ...] [key=value ...] [--out=file]
 * </pre>
 */
public final class Start {
    private Start() {
    }

    public static void main(String[] args) throws IOException, ClassNotFoundException {
        if (args.length < 4) {
            System.err.println("usage: data.json entity operation Class[,Class...] [id ...] [key=value ...] [--out=file]");
            System.exit(2);
        }
        Map<String, List<DynamicObject>> fresh;
        try (Reader reader = Files.newBufferedReader(Paths.get(args[0]), StandardCharsets.UTF_8)) {
            fresh = Json.read(reader);
        }
        for (String name : args[3].split(",")) {
            Operations.register(args[1], args[2], Class.forName(name.trim()));
        }
        String out = "out.json";
        OperateOption option = OperateOption.create();
        List<Object> ids = new ArrayList<>();
        for (int i = 4; i < args.length; i++) {
            if (args[i].startsWith("--out=")) {
                out = args[i].substring("--out=".length());
            } else if (args[i].contains("=")) {
                option.setVariableValue(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
            } else {
                ids.add(Long.valueOf(args[i]));
            }
        }
        OperationResult result = ids.isEmpty()
            ? OperationServiceHelper.executeOperate(args[2], args[1], fresh.getOrDefault(args[1], new ArrayList<>()).toArray(new DynamicObject[0]), option)
            : OperationServiceHelper.executeOperate(args[2], args[1], ids.toArray(), option);
        Operations.describe(result).forEach(System.out::println);
        System.out.println("success " + result.getSuccessPkIds().size() + " " + result.getSuccessPkIds());
        if (!result.getMessage().isEmpty()) {
            System.out.println("exception: " + result.getMessage());
        }
        try (Writer writer = Files.newBufferedWriter(Paths.get(out), StandardCharsets.UTF_8)) {
            Json.write(writer);
        }
    }
}
