package backendstub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Analyses of ingredient lists on cosmetics-app.example (part of the backend stand-in): matching
 * typed text against the product area's ingredients, the analysis itself with its score, each
 * user's analyses, and the OCR of a picture. OCR is a server's work and is not rebuilt here: the
 * text of a picture is what a test gave for it (State.ocrTexts, by the picture's average colour, which
 * survives cropping and re-encoding), then matched as typed text is.
 */
class PredictionRoutes {

    static final int PAGE = 10;

    static void register(Backend backend) {
        State state = backend.state;
        backend.on("POST", "cosmetics-app.example", "/api/prediction/match", request -> {
            String composition = request.field("composition");
            if (composition == null || composition.trim().isEmpty()) return Backend.error("The composition is empty");
            return match(state, composition);
        });
        backend.on("POST", "cosmetics-app.example", "/api/prediction/ocr", request -> {
            byte[] picture = request.files.get("image");
            BufferedImage image = picture == null ? null : ImageIO.read(new ByteArrayInputStream(picture));
            if (image == null) return Backend.error("No picture received");
            String text = null;
            int best = 3 * 40;
            for (Map.Entry<Integer, String> entry : state.ocrTexts.entrySet()) {
                int distance = distance(average(image), entry.getKey());
                if (distance < best) {
                    best = distance;
                    text = entry.getValue();
                }
            }
            return text == null ? Backend.error("No ingredient list could be read on this picture") : match(state, text);
        });
        backend.on("POST", "cosmetics-app.example", "/api/prediction/analyse", request -> {
            ObjectNode user = state.user(request);
            if (user == null) return Backend.error("Session expired");
            String composition = request.field("composition");
            if (composition == null || composition.trim().isEmpty()) return Backend.error("The composition is empty");
            String id = request.field("id");
            ObjectNode prediction = id != null && id.matches("\\d+") ? state.predictions.get(Integer.valueOf(id)) : null;
            if (prediction == null || !prediction.get("userId").asText().equals(user.get("userId").asText())) prediction = created(state, user);
            prediction.put("updated_at", System.currentTimeMillis() / 1000);
            if (request.field("title") != null) prediction.put("title", request.field("title"));
            if (request.field("category_id") != null) {
                prediction.put("category_id", Integer.parseInt(request.field("category_id")));
                for (ObjectNode product : state.products.values()) {
                    if (product.get("categorie_id").asText().equals(request.field("category_id"))) prediction.put("category_name", product.get("categorie_name").asText());
                }
            }
            if (request.field("ean") != null) prediction.put("ean", request.field("ean"));
            // the picture sent as the file "image" (served back below), or "image" false to drop it
            if (request.files.get("image") != null) {
                state.predictionImages.put(prediction.get("id").asInt(), request.files.get("image"));
                String url = request.base + "/cosmetics-app.example/api/prediction/image/" + prediction.get("id").asInt();
                prediction.putObject("images").put("image", url).put("thumbnail", url);
            } else if ("false".equals(request.field("image"))) {
                state.predictionImages.remove(prediction.get("id").asInt());
                prediction.remove("images");
            }
            if (request.field("collection_id") != null) prediction.put("collection_id", request.field("collection_id"));
            prediction.putArray("fields").addObject().put("field", "is_bio").put("value", Boolean.parseBoolean(request.field("is_bio")));
            List<String> ignored = new ArrayList<>();
            for (int i = 0; request.form.containsKey("ignored_terms[" + i + "]"); i++) ignored.add(request.form.get("ignored_terms[" + i + "]"));
            ObjectNode compo = analyse(state, prediction, composition, ignored);
            if (request.field("composition_source") != null) compo.put("composition_source", request.field("composition_source"));
            return Backend.ok().put("code", 200).set("results", answer(prediction));
        });
        backend.on("GET", "cosmetics-app.example", "/api/prediction/image/{id}", request -> state.predictionImages.getOrDefault(Integer.valueOf(request.param(0)), new byte[0]));
        backend.on("GET", "cosmetics-app.example", "/api/prediction/list", request -> {
            ObjectNode user = state.user(request);
            if (user == null) return Backend.error("Session expired").put("code", 403);
            List<ObjectNode> mine = new ArrayList<>();
            for (ObjectNode prediction : state.predictions.values()) {
                if (prediction.get("userId").asText().equals(user.get("userId").asText())) mine.add(0, prediction);
            }
            int page = Integer.parseInt(request.query.getOrDefault("page", "1"));
            ObjectNode answer = Backend.ok().put("code", 200).put("numFound", mine.size());
            ArrayNode results = answer.putArray("results");
            for (ObjectNode prediction : mine.subList(Math.min(mine.size(), (page - 1) * PAGE), Math.min(mine.size(), page * PAGE))) results.add(answer(prediction));
            return answer;
        });
        backend.on("GET", "cosmetics-app.example", "/api/prediction/variant/{id}", request -> {
            ObjectNode prediction = mine(state, request);
            // a collection's variant (photos/zone) is read by those who see the collection
            if (prediction == null && state.photoCollections.stream().anyMatch(c -> c.path("variant").path("id").asText().equals(request.param(0)))) {
                prediction = state.predictions.get(Integer.valueOf(request.param(0)));
            }
            return prediction == null ? Backend.error("Unknown composition").put("code", 404) : Backend.ok().put("code", 200).set("results", answer(prediction));
        });
        backend.on("DELETE", "cosmetics-app.example", "/api/prediction/variant/{id}", request -> {
            ObjectNode prediction = mine(state, request);
            if (prediction == null) return Backend.error("Unknown composition");
            state.predictions.remove(prediction.get("id").asInt());
            return Backend.ok().put("code", 200);
        });
    }

    /** A new analysis of the user, kept in State.predictions. */
    static ObjectNode created(State state, ObjectNode user) {
        ObjectNode prediction = Backend.JSON.createObjectNode().put("id", state.nextPredictionId++).put("userId", user.get("userId").asText())
                .put("created_at", System.currentTimeMillis() / 1000);
        state.predictions.put(prediction.get("id").asInt(), prediction);
        return prediction;
    }

    /** The composition's analysis into the prediction: each term matched to an ingredient and scored by its danger, then the score. */
    static ObjectNode analyse(State state, ObjectNode prediction, String composition, List<String> ignored) {
        ObjectNode compo = prediction.putArray("compositions").addObject().put("composition", composition).put("index", 0);
        ignored.forEach(compo.putArray("ignored_terms")::add);
        ArrayNode ingredients = compo.putArray("ingredients");
        double dangers = 0;
        int known = 0, unknown = 0;
        for (String term : terms(composition)) {
            if (ignored.contains(term)) continue;
            ObjectNode ingredient = find(state, term);
            ObjectNode item = ingredients.addObject().put("package_name", ingredient == null ? term : ingredient.get("nom").asText())
                    .put("name", ingredient == null ? term : ingredient.get("nom_lang").asText())
                    .put("score", ingredient == null ? -2 : ingredient.get("danger").asInt()).put("is_optional", false);
            if (ingredient == null) {
                unknown++;
                continue;
            }
            known++;
            dangers += ingredient.get("danger").asInt();
            item.put("id", ingredient.get("id").asInt()).put("is_nano", ingredient.path("nano").asBoolean());
            for (JsonNode famille : ingredient.get("familles")) item.withArray("families").add(((ObjectNode) famille.deepCopy()).put("score", famille.get("danger").asInt()));
            if (ingredient.has("natural_extract")) item.set("natural_extract", ingredient.get("natural_extract"));
        }
        prediction.put("score", known == 0 ? 0 : Math.round(200 - 20 * dangers / known) / 10f)
                .put("is_approximate_score", unknown > 0).put("is_unrated", unknown > known);
        return compo;
    }

    /** The signed-in user's analysis named by the path, or null. */
    private static ObjectNode mine(State state, Backend.Request request) {
        ObjectNode user = state.user(request);
        ObjectNode prediction = request.param(0).matches("\\d+") ? state.predictions.get(Integer.valueOf(request.param(0))) : null;
        return user == null || prediction == null || !prediction.get("userId").asText().equals(user.get("userId").asText()) ? null : prediction;
    }

    static ObjectNode answer(ObjectNode prediction) {
        ObjectNode answer = prediction.deepCopy();
        answer.remove("userId");
        return answer;
    }

    /** The tags of a text: each term, matched to an ingredient or not, with suggestions for the others. */
    private static ObjectNode match(State state, String text) {
        ObjectNode answer = Backend.ok().put("code", 200);
        ObjectNode results = answer.putObject("results").put("lines", text);
        ArrayNode incis = results.putArray("incis");
        boolean mayContain = false;
        for (String term : terms(text)) {
            if (term.toLowerCase().startsWith("may contain")) {
                mayContain = true;
                term = term.substring(11).replaceFirst("^[\\s:]+", "");
            }
            ObjectNode ingredient = find(state, term);
            ObjectNode tag = ingredient == null ? Backend.JSON.createObjectNode().put("nom", term) : ProductRoutes.composant(ingredient);
            tag.put("match", ingredient != null).put("maycontain", mayContain).put("ignore", false);
            if (ingredient == null) {
                for (ObjectNode other : state.ingredients.values()) {
                    for (String word : term.split("\\s+")) {
                        if (word.length() > 2 && SearchRoutes.words(other.get("nom").asText() + " " + other.get("nom_lang").asText(), word)) {
                            tag.withArray("suggestions").add(ProductRoutes.composant(other).put("match", true));
                            break;
                        }
                    }
                }
            }
            incis.add(tag);
        }
        return answer;
    }

    private static List<String> terms(String text) {
        List<String> terms = new ArrayList<>();
        for (String term : text.split("[,;\\n]")) {
            term = term.replaceAll("[\\[\\]().]", " ").trim().replaceAll("\\s+", " ");
            if (!term.isEmpty()) terms.add(term);
        }
        return terms;
    }

    private static ObjectNode find(State state, String term) {
        for (ObjectNode ingredient : state.ingredients.values()) {
            if (ingredient.get("nom").asText().equalsIgnoreCase(term) || ingredient.get("nom_lang").asText().equalsIgnoreCase(term)) return ingredient;
        }
        return null;
    }

    private static int average(BufferedImage image) {
        long r = 0, g = 0, b = 0, n = (long) image.getWidth() * image.getHeight();
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int rgb = image.getRGB(x, y);
                r += rgb >> 16 & 255;
                g += rgb >> 8 & 255;
                b += rgb & 255;
            }
        }
        return (int) (r / n) << 16 | (int) (g / n) << 8 | (int) (b / n);
    }

    private static int distance(int a, int b) {
        return Math.abs((a >> 16 & 255) - (b >> 16 & 255)) + Math.abs((a >> 8 & 255) - (b >> 8 & 255)) + Math.abs((a & 255) - (b & 255));
    }
}
